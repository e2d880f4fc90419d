package bit.minisys.minicc.internal.util;

public class MiniCCUtil {
    /**
     * Quotes a string for an assembler .ascii directive, writing the characters that would end or
     * break the literal as escape sequences.
     */
    public static String escape(String str) {
        StringBuilder s = new StringBuilder("\"");
        for (char c : str.toCharArray()) {
            switch (c) {
                case '\\':
                    s.append("\\\\");
                    break;
                case '"':
                    s.append("\\\"");
                    break;
                case '\n':
                    s.append("\\n");
                    break;
                case '\t':
                    s.append("\\t");
                    break;
                default:
                    s.append(c);
            }
        }
        return s.append('"').toString();
    }
}
