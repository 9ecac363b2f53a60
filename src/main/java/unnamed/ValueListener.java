/*
 * Callback interface receiving a string alone, with a count, or with a flag.
 */
package unnamed;

public interface ValueListener {


    void notifyText(String value);

    void notifyCount(String value, int count);

    void notifyFlag(String value, boolean flag);

}
