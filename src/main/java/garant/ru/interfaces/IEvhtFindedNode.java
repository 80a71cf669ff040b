/*
 * Contract for nodes that report their maximum relevancy position.
 */
package garant.ru.interfaces;

public interface IEvhtFindedNode {
    long getMaxRelevancyPos();
}
