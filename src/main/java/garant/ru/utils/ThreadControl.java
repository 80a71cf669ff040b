package garant.ru.utils;

/**
 * Pause switch for the statistics loop: pause, resume and waitIfPausedOrDisconnected of
 * NetworkThreadControl (nothing reports a disconnection to it, so the wait is only the pause).
 */
public class ThreadControl extends NetworkThreadControl {
}
