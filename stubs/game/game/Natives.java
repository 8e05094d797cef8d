/*
 * Part of the stand-in for the C++ game: what the game receives from Java. Each call to a native
 * method is printed as one line, "native <- Class.method(args)", and kept in `received` for the
 * tests. Natives that return a value answer from settings (system properties).
 */
package game;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

public final class Natives {

    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private Natives() {
    }

    public static void receive(String className, String method, Object... args) {
        StringBuilder line = new StringBuilder(className).append('.').append(method).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(format(args[i]));
        }
        String call = line.append(')').toString();
        received.add(call);
        System.out.println("native <- " + call);
    }

    public static String format(Object value) {
        if (value instanceof String) {
            return '"' + (String) value + '"';
        }
        if (value instanceof byte[]) {
            // Text when the bytes are UTF-8, else their hex.
            try {
                return "\"" + StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap((byte[]) value)) + '"';
            } catch (CharacterCodingException e) {
                return "0x" + HexFormat.of().formatHex((byte[]) value);
            }
        }
        if (value instanceof Object[]) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (Object[]) value) {
                text.append(text.length() == 1 ? "" : ", ").append(format(item));
            }
            return text.append(']').toString();
        }
        return String.valueOf(value);
    }

    /** The last call received whose text starts with the given prefix, or null. */
    public static String last(String prefix) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).startsWith(prefix)) {
                    return received.get(i);
                }
            }
        }
        return null;
    }
}
