/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.pageturner.dto;

/**
 * A user highlight. Only the type is used (BookViewListener.onHighLightClick).
 */
public class HighLight {
}
