/*
 * Callback that receives one integer result code; initialize passes its failure codes here.
 */
package torlelia.sdk;

public interface CodeCallback {
   void onCode(int code);
}
