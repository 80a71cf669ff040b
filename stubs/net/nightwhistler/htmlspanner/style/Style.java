/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.htmlspanner.style;

/**
 * The style a handler applies. Only the type is used here.
 */
public class Style {
}
