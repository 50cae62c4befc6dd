/*
 * Splits a trimmed string at the first occurrence of a key that is followed by a key/value
 * separator, and swaps the value for a tag. replace returns the text up to and including the key,
 * the separator and the tag. getValueStr then gives the old value and getRightStr the text after
 * it. These results live in fields, so the getters only reflect the most recent replace call.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog.dotnet;

/**
 * This is a helper class to assist to get value or replace value by key =  value format
 */
public class UpdateValueByKey {

    private String _originalStr;
    private String _leftStr;
    private String _rightStr;
    private String _valueStr;
    private String _keyValueSeparator;  // default "=" sign
    private String _valueEndSeparator;  // default should be space character

    public UpdateValueByKey(String originalStr) {
        this(originalStr, "=", " ");
    }


    public UpdateValueByKey(String originalStr, String keyValueSeparator, String valueEndSeparator) {
        _leftStr = "";
        _rightStr = "";
        _valueStr = "";

        // Leading and trailing whitespace is dropped once here, so every later index refers to the
        // trimmed text; a null input throws NullPointerException.
        this._originalStr = originalStr.trim();
        this._keyValueSeparator = keyValueSeparator;
        this._valueEndSeparator = valueEndSeparator;
    }

    public String replace(String key, String valueTag) {

        int indKey, indValueEnd;
        String removedKeyStr = "";
        _valueStr = "";

        // indexOf finds the first match anywhere, including inside a longer word (key "a" matches
        // within "ba=1").
        indKey = _originalStr.indexOf(key);
        if (indKey >= 0) {
            _leftStr = _originalStr.substring(0, indKey);
            removedKeyStr = _originalStr.substring(indKey + key.length()).trim();
            // When the key is not followed by the separator, the key stays on the left, the rest
            // goes to the right, and the value stays empty.
            if (!removedKeyStr.startsWith(_keyValueSeparator)) {
                _leftStr += key;
                _rightStr = removedKeyStr;
            }
            else {
                // Example with "a=1 b=2", key "a" and tag "X": removedKeyStr is "=1 b=2", the
                // value starts as "1 b=2", the end separator is found at index 1, the right part
                // becomes " b=2", the value becomes "1", and the method returns "a=X".
                _valueStr = removedKeyStr.substring(_keyValueSeparator.length()).trim();
                indValueEnd = _valueStr.indexOf(_valueEndSeparator);
                if (indValueEnd >= 0) {
                    _rightStr = _valueStr.substring(indValueEnd);
                    _valueStr = _valueStr.substring(0, indValueEnd).trim();
                }
                else {
                    _rightStr = "";
                }
                // Spaces that were between the key and the separator are not kept, so "a = 1"
                // comes back as "a=X".
                _leftStr += (key + _keyValueSeparator + valueTag);
            }

        }
        else {
            // If the key is absent, the method returns an empty string and the whole input goes to
            // the right part.
            _leftStr = "";
            _rightStr = _originalStr;
        }

        return _leftStr;
    }

    public String getRightStr() {
        return _rightStr;
    }

    public String getValueStr() {
        return _valueStr;
    }
}
