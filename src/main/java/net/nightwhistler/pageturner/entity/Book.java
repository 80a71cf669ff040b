package net.nightwhistler.pageturner.entity;

import garant.ru.exception.FileStorageException;

import java.util.ArrayList;

/**
 * Book model object. Holds a Spine object built from the document id.
 */
public class Book {

    private String bookId = null;
    /**
     * In-order hierarchy of sections in the book.
     */
    private Spine spine = null;

    public Book(String docId) throws FileStorageException {
    	bookId = docId;
    	spine = new Spine(bookId);
    }

    @SuppressWarnings("unused")
	public Spine getSpine() throws FileStorageException {
    	// The constructor always sets the spine, so this rebuild runs only if it was cleared.
    	if (spine == null)
    		spine = new Spine(bookId);
        return spine;
    }

    /**
     * Represents the sections off a book, in-order.
     */
    public class Spine {
    	
		private ArrayList<Resource> resources;
    	private String docId = null;
    	
    	/**
    	 * Always holds exactly one Resource for the id; the parameter shadows the docId field,
    	 * which stays null.
    	 */
    	public Spine(String docId) throws FileStorageException {
    		resources = new ArrayList<Resource>();

    		resources.add(new Resource(docId));
    	}
    	
    	/**
         * The total number of resources in the Spine.
         */
        public int size() {
        	return resources.size();
        }

        /**
         * Gets a specific resource, or null if the position is past the end.
         */
        public Resource getResource(int pos) {
            // Only the upper bound is checked; a negative position throws from ArrayList.get.
            if (pos >= resources.size() )
            	return null;

            return resources.get(pos);
        }

    }
    
}
