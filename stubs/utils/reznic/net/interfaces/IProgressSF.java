/*
 * Stand-in for the outside helper library utils.reznic.net, which no registry serves: the
 * progress callback interface, written from its callers.
 */
package utils.reznic.net.interfaces;

public interface IProgressSF {
    void onStartLoading();

    void onFinishLoading(Object error);
}
