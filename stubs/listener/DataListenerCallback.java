// Stand-in for the ESC printer SDK's data listener callback (the maker's SDK is not served): gets
// each chunk of bytes the printer sends.
package listener;

public interface DataListenerCallback {
    void action(byte[] received);
}
