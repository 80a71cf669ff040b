/*
 * Contract for nodes that render formatted text and report rows above and below.
 */
package garant.ru.interfaces;

import garant.ru.utils.TextFormater;

public interface IEvhtFormatedNode {

    String getFormatedText(TextFormater formater, boolean hasRowOnPrevBottom, boolean hasRowOnNextTop);

    boolean hasRowOnTop();

    boolean hasRowOnBottom();
}
