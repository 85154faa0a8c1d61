/*
 * Stand-in for the controller runtime's java.util.Json, which a standard JDK lacks. It holds only
 * the members the project calls: a JSON object kept in insertion order.
 */
package java.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Json {

    private final LinkedHashMap<String, Object> _values = new LinkedHashMap<>();

    public Json() {
    }

    /**
     * Parses the text of one JSON object. Nested objects become Json, arrays whose elements are all
     * objects Json[], other arrays Object[].
     */
    public Json(String text) {
        Parser parser = new Parser(text);
        parser.skipSpace();
        parser.readObject(this);
    }

    public void put(String key, Object value) {
        _values.put(key, value);
    }

    public Object get(String key) {
        return _values.get(key);
    }

    public String getString(String key) {
        Object value = _values.get(key);
        return (null == value) ? null : value.toString();
    }

    /**
     * 0 when the key is absent.
     */
    public int getInt(String key) {
        Object value = _values.get(key);
        if (null == value)
            return 0;
        if (value instanceof Number)
            return ((Number) value).intValue();
        return Integer.parseInt(value.toString().trim());
    }

    public void save(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new RuntimeException("unable to save " + path, ex);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : _values.entrySet()) {
            if (1 < sb.length())
                sb.append(',');
            appendString(sb, entry.getKey());
            sb.append(':');
            appendValue(sb, entry.getValue());
        }
        return sb.append('}').toString();
    }

    private static void appendValue(StringBuilder sb, Object value) {
        if (value instanceof String) {
            appendString(sb, (String) value);
        } else if (value instanceof Object[]) {
            sb.append('[');
            Object[] array = (Object[]) value;
            for (int i = 0; i < array.length; i++) {
                if (0 != i)
                    sb.append(',');
                appendValue(sb, array[i]);
            }
            sb.append(']');
        } else {
            // Json, numbers, booleans and null print themselves
            sb.append(value);
        }
    }

    private static void appendString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        sb.append('"');
    }

    private static class Parser {
        private final String _text;
        private int _pos = 0;

        Parser(String text) {
            _text = text;
        }

        void skipSpace() {
            while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos)))
                _pos++;
        }

        private char next() {
            if (_pos >= _text.length())
                throw new IllegalArgumentException("unexpected end of JSON text");
            return _text.charAt(_pos++);
        }

        private void expect(char c) {
            skipSpace();
            if (next() != c)
                throw new IllegalArgumentException("expected '" + c + "' at " + (_pos - 1));
        }

        private boolean take(char c) {
            skipSpace();
            if (_pos < _text.length() && _text.charAt(_pos) == c) {
                _pos++;
                return true;
            }
            return false;
        }

        Json readObject(Json json) {
            expect('{');
            if (take('}'))
                return json;
            do {
                skipSpace();
                String key = readString();
                expect(':');
                json.put(key, readValue());
            } while (take(','));
            expect('}');
            return json;
        }

        private Object readValue() {
            skipSpace();
            char c = _text.charAt(_pos);
            if (c == '{')
                return readObject(new Json());
            if (c == '[')
                return readArray();
            if (c == '"')
                return readString();
            if (_text.startsWith("true", _pos)) {
                _pos += 4;
                return Boolean.TRUE;
            }
            if (_text.startsWith("false", _pos)) {
                _pos += 5;
                return Boolean.FALSE;
            }
            if (_text.startsWith("null", _pos)) {
                _pos += 4;
                return null;
            }
            return readNumber();
        }

        private Object readArray() {
            expect('[');
            ArrayList<Object> items = new ArrayList<>();
            if (!take(']')) {
                do {
                    items.add(readValue());
                } while (take(','));
                expect(']');
            }
            for (Object item : items) {
                if (!(item instanceof Json))
                    return items.toArray();
            }
            return items.toArray(new Json[0]);
        }

        private String readString() {
            if (next() != '"')
                throw new IllegalArgumentException("expected a string at " + (_pos - 1));
            StringBuilder sb = new StringBuilder();
            char c;
            while ((c = next()) != '"') {
                if (c == '\\') {
                    c = next();
                    switch (c) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
                            _pos += 4;
                            break;
                        default: sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private Object readNumber() {
            int start = _pos;
            while (_pos < _text.length() && "+-0123456789.eE".indexOf(_text.charAt(_pos)) >= 0)
                _pos++;
            String number = _text.substring(start, _pos);
            if (number.isEmpty())
                throw new IllegalArgumentException("unexpected character at " + start);
            if (number.contains(".") || number.contains("e") || number.contains("E"))
                return Double.parseDouble(number);
            long value = Long.parseLong(number);
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
                return (int) value;
            return value;
        }
    }
}
