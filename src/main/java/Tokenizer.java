public class Tokenizer {

    char[] buffer;
    int length;
    int pos;
    int lineNo;
    int mark;
    char current;

    /**
     * Each word or number is written here with a zero terminator, so each readWord or readShorts
     * call overwrites the previous token.
     */
    char[] token = Game.engine.nameBuffer;
    int lineEnd;


    Tokenizer() {
        buffer = null;
    }


    void setSource(String res) {
        buffer = null;
        length = Game.readResourceToReader(res, this);
        pos = 0;
        lineNo = 0;
        mark = 0;
    }


    void setName(String name) {
    }


    boolean atEnd() {
        return pos == length;
    }


    void skipBlockComment() {
        while (pos < length) {
            if (buffer[pos] == '*' && pos < length && buffer[pos + 1] == '/') {
                pos += 2;
                break;
            }
            pos++;
        }
    }

    void skipLineComment() {
        while (pos < length) {
            char c = buffer[pos];
            if (c == '\r') {
                // A carriage return is taken as the start of a two-character line break, so both
                // characters are skipped.
                pos += 2;
                break;
            }
            if (c == '\n') {
                pos++;
                break;
            }
            pos++;
        }
    }


    boolean nextChar() {
        if (pos == length) {
            return false;
        }
        // The loop repeats so that comments placed back to back are all skipped before a real
        // character is returned.
        while (pos < length && buffer[pos] == '/') {
            if (pos < length && buffer[pos + 1] == '*') {
                pos += 2;
                skipBlockComment();
            } else if (pos < length && buffer[pos + 1] == '/') {
                pos += 2;
                skipLineComment();
            } else {
                break;
            }
        }
        if (pos == length) {
            return false;
        }
        current = buffer[pos++];
        return true;
    }


    boolean skipSpace() {
        while (nextChar()) {
            if (current != ' ' && current != '\t' && current != '\n' && current != '\r') {
                // Steps back so that the next nextChar call reads this non-space character again.
                pos--;
                return true;
            }
        }
        return false;
    }

    boolean scanLine() {
        skipSpace();
        if (atEnd()) {
            return false;
        }
        // lineEnd stops just before the line break, and pos stays at the line's first character,
        // so readWord starts reading from there.
        lineEnd = pos;
        while (lineEnd < length) {
            char c = buffer[lineEnd];
            if (c == '\r' || c == '\n') {
                break;
            }
            lineEnd++;
        }
        return true;
    }


    boolean readWord() {
        if (pos >= lineEnd) {
            return false;
        }
        int tokenLength = 0;
        // The whitespace character that ends a word is consumed, so the next call begins at the
        // following word.
        while (pos < lineEnd) {
            nextChar();
            if (current != ' '
                    &&
                    current != '\t'
                    &&
                    current != '\r'
                    &&
                    current != '\n') {
                token[tokenLength++] = current;
            } else {
                break;
            }
        }
        token[tokenLength] = 0;
        return true;
    }


    short parseShort(char[] s, int offset) {
        short value = 0;
        char c;
        // Reads decimal digits up to the zero terminator. For example, "123" gives 1, then 12,
        // then 123.
        for (int i = offset; (c = s[i]) != 0; i++) {
            value *= 10;
            value += (c - '0');
        }
        return value;
    }


    short[] readShorts() {
        short[] values = new short[512];
        int count = 0;
        int tokenLength = 0;
        while (true) {
            if (atEnd()) {
                break;
            }
            nextChar();
            if (current == ','
                    || current == '\r'
                    || current == '\n'
                    || pos == length) {
                // The last character of the file belongs to the value when no separator ends it.
                if (pos == length && current > ' ' && current != ',') token[tokenLength++] = current;
                // Back-to-back separators, such as a comma followed by a line break, produce no
                // value.
                if (tokenLength == 0) {
                    continue;
                }
                token[tokenLength] = 0;
                short value = 0;
                int offset = 0;
                // For example, "-42" gives a sign of -1 times 42, so -42 is stored.
                if (token[0] == '-') {
                    value = - 1;
                    offset = 1;
                } else {
                    value = 1;
                    offset = 0;
                }
                value *= parseShort(token, offset);
                values[count++] = value;
                tokenLength = 0;
            } else if (current != ' ' && current != '\t') {
                token[tokenLength++] = current;
            } else {
                continue;
            }
        }

        // Copies only the count values read, out of a working buffer of 512.
        short[] result = new short[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = values[i];
        }
        return result;

    }




}
