/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.pageturner.view.bookview;

public class ReadDirection {

    /**
     * NONE loads around the entry point, END appends below, BEGIN prepends above.
     */
    public enum DIRECTION {
        NONE, END, BEGIN
    }
}
