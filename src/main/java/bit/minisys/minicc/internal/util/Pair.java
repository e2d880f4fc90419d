package bit.minisys.minicc.internal.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Two values held together, such as a data literal's size and its value or count.
 */
@Getter
@AllArgsConstructor
public class Pair<A, B> {
    private final A first;
    private final B second;
}
