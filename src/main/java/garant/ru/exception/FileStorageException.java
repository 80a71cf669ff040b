/*
 * Checked exception that carries only a message string.
 */
package garant.ru.exception;

public class FileStorageException extends Exception {
    public FileStorageException(String str){
        super(str);
    }
}
