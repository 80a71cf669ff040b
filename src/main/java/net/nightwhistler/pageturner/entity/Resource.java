/*
 * Builds HTML text for a window of document leaves around one entry node, which is loaded from
 * DocumentManager. Initialize finds the main document and sets the window edges mfirstLeaf and
 * mlastLeaf. Each getText call then either reloads around the entry point (NONE) or extends the
 * window downward (END) or upward (BEGIN). The tree walkers gather leaves into mDownloadedList
 * through addNode until a character budget is met. processDownloadedNodes then renders that list
 * in document order through addText into the shared HtmlDocFactory. The edges and flags persist
 * between calls, so each call continues from where the previous one stopped.
 */
package net.nightwhistler.pageturner.entity;

import android.os.Build;

import garant.ru.GarantActivity;
import garant.ru.exception.FileStorageException;
import garant.ru.interfaces.IEvhtFindedNode;
import garant.ru.interfaces.IEvhtFormatedNode;
import garant.ru.manager.DocumentManager;
import garant.ru.object.DocumentState;
import garant.ru.object.SearchObject;
import garant.ru.utils.TextFormater;
import garant.ru.utils.TextHighLighter;
import garant.ru.web.HtmlDocFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.nightwhistler.pageturner.view.bookview.ReadDirection;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

/**
 * Represents a single resource in the book.
 */
public class Resource {
	
	public final static int BUF_SIZE = 5*1024;
	
	private HtmlDocFactory html;
	/**
	 * Characters of non-blank text added since the current tree walk began; treeDownLoad and
	 * treeUPDownLoad reset it to zero and compare it against their budget.
	 */
	private long textCount;
	
	private DocumentState mainDoc = null;
	
	/**
	 * mfirstLeaf is the next leaf an upward walk will load, and mlastLeaf is the next leaf a
	 * downward walk will load.
	 */
	private DocumentState mfirstLeaf = null;
	private DocumentState mlastLeaf = null;
	
	private boolean isInitialiazed = false;
	
	/**
	 * Set from the walkers' results: a walk returns false once it runs past the last leaf in its
	 * direction.
	 */
	private boolean beginNotReached = true;
	private boolean endNotReached = true;
	
	/**
	 * Created on the first formatted node and reused afterwards, so its highlighter reflects the
	 * search info passed at that time.
	 */
	private TextFormater textFormater = null;
	ArrayList<DocumentState > cacheDocs = new ArrayList<DocumentState>();
	
	/**
	 * Leaves gathered by the current getText call, in document order: upward walks insert at the
	 * front and downward walks append.
	 */
	List<DocumentState> mDownloadedList = new ArrayList<DocumentState>();
	
    /**
     * Constructor which does not load any document.
     */
    public Resource() {
    }

    /**
     * An empty docId skips Initialize, so isInitialized stays false and mainDoc stays null; a
     * non-numeric docId makes Long.parseLong throw NumberFormatException.
     */
    @SuppressWarnings("unused")
	public Resource(String docId) throws FileStorageException {
        if ( docId.length()!=0 )
        	Initialize(docId);
    }
    
    @SuppressWarnings("unused")
	public Resource(String docId, int size, String ResourceID) throws FileStorageException {
        if ( docId.length()!=0 )
        	Initialize(docId);
    }
    
    private void Initialize(String docId) throws FileStorageException
    {
		// get doc by key
		long iDocId = Long.parseLong(docId);

		mainDoc = DocumentManager.getInstance().loadByKey(iDocId);
		
		// Example: if key 0x0000000500000007 loads nothing, it is retried as 0x0000000500000000.
		if (mainDoc == null){
			// fall back to the key with the lower 32 bits cleared
			iDocId = iDocId >> 32 << 32; 
			mainDoc = DocumentManager.getInstance().loadByKey(iDocId);
		}
		
		// One of the two lookups must return a document, because mainDoc is used without a further
		// check from here on.
		mainDoc.clear();
		mainDoc.scroolY = 0;
		
		// The downward edge starts at mainDoc itself and the upward edge at the leaf before it, so
		// the first walks in each direction do not both load mainDoc.
		mfirstLeaf = mainDoc.prevLeaf();
		mlastLeaf = mainDoc;
		
		html = new HtmlDocFactory(16, null, null);
		
		isInitialiazed = true;
    }
    

    public String getTitle() {
        return null;
    }

    public String getHref() {
    	// The main document's rowID as text, or null when the constructor skipped Initialize.
    	return mainDoc == null?null:String.valueOf(mainDoc.rowID);
    }

    public int getSize() {
        return 0;
    }
    
    public boolean isInitialized() {
        return isInitialiazed;
    }

    public String getOriginalHref() {
    	return null;
    }

    public void close() {}

    public boolean isBeginNotReached() {
        return beginNotReached;
    }

    public boolean isEndNotReached() {
        return endNotReached;
    }
    
    /**
     * The page and the download list are reset first, so the returned HTML holds only what this
     * call loads; a direction other than the three handled renders nothing.
     */
    public String getText(ReadDirection.DIRECTION dir, SearchObject searchInfo) {
    	
    	int loadtextSize;
    	html.initPage();
    	mDownloadedList.clear();
    	
    	// NONE restarts at the entry point: both window edges return to mainDoc and text is loaded
    	// on both sides of it.
    	if (dir == ReadDirection.DIRECTION.NONE) {
        	
        	mainDoc.clear();
        	mfirstLeaf = mainDoc.prevLeaf();	
        	
        	mlastLeaf = mainDoc;
        	
			// The budget is in characters: 5*1024 = 5120 when a search is active, 7680 otherwise.
			if ( searchInfo != null )
				loadtextSize = 5*1024;
			else		
				loadtextSize = 7680;
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				if ( searchInfo != null )
					loadtextSize = 5*1024;
				else		
					loadtextSize = 7680;
			
			}	
			downloadAroudEntryPoint(loadtextSize, searchInfo);
			
			if ( mDownloadedList != null )
			{
				processDownloadedNodes(searchInfo);
			}
			
    	} else { 
    		
	    	// END extends the window below mlastLeaf and records whether leaves remain there.
	    	if (dir == ReadDirection.DIRECTION.END) {
	    		
	    		if ( searchInfo != null )
	    			loadtextSize = 5*1024;
				else		
					loadtextSize = 7680;
				
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
					if ( searchInfo != null )
						loadtextSize = 5*1024;
					else		
						loadtextSize = 7680;
				}
	    		
	    		endNotReached = treeDownLoad(loadtextSize, searchInfo);
	    		
	    		if ( mDownloadedList != null )
				{
					processDownloadedNodes(searchInfo);
				}
	    	} 
	    	else if (dir == ReadDirection.DIRECTION.BEGIN)  {
		    	  
	    		if ( searchInfo != null )
	    			loadtextSize = 5*1024;
				else		
					loadtextSize = 7680;
				
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
					if ( searchInfo != null )
						loadtextSize = 5*1024;
					else		
						loadtextSize = 7680;
				}
				
	    		// BEGIN walks upward from mfirstLeaf; the walk prepends to mDownloadedList, so the
	    		// leaves still render in document order.
	    		beginNotReached = treeUPDownLoad(loadtextSize, searchInfo);
	    		
	    		if ( mDownloadedList != null )
				{
					processDownloadedNodes(searchInfo);
				}
	    	}
	    	
    	}
    	
        return html.getHtml();
    }
    
    public String getText() {
    	// Reloads around the entry point without search highlighting.
    	return getText(ReadDirection.DIRECTION.NONE, null);
    }

	/**
	 * Reads an asset file into a String using the platform default charset; returns null if
	 * opening or reading throws IOException.
	 */
	public String getCss(String href, GarantActivity context)
	{
		String css = null;
		
		InputStream is;
		try {
			is = context.getAssets().open(href);
			int size = is.available();
			byte [] buffer = new byte[size]; 
			@SuppressWarnings("unused")
			int countRead = is.read(buffer);
			is.close();
			css = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return css;
	}
	
	/**
	 * Renders one leaf into the page, at the top or the bottom, and records its row ID on mainDoc.
	 * Formatted nodes go through the shared TextFormater, with highlighting when a search is
	 * active; other nodes contribute their plain text.
	 */
	private void addText(DocumentState node, boolean top, SearchObject searchInfo)
	{
		if (node == null) {
			return;
		}

		String text;
		
		if (node instanceof IEvhtFormatedNode)
		{
			if (textFormater == null){
				TextHighLighter textHighLighter = null;
				
				// Positions are cached per document in searchInfo.obj.positions. A null result is
				// stored as an empty array, so the query is not repeated and no highlighter is
				// built.
				if ( searchInfo != null ) {
					
					long[] positions;
					
					if ( searchInfo.obj.positions.containsKey(node.getDocId()) == false ) {
						positions = DocumentManager.getInstance().getPositions(searchInfo.obj.searchQuery, node.getDocId());
						if ( positions == null )
							positions = new long[0];
						
						searchInfo.obj.positions.put(node.getDocId(), positions);
					}
					else
						positions = searchInfo.obj.positions.get(node.getDocId());
					
					if ( positions != null && positions.length > 0 ) {
						
						// Stays -1 when no found node matches the node the text opens at.
						long fTextPos = -1;
						// The highlighter's focus position comes from the found node whose node id
						// matches mainDoc, the entry point of this resource.
						for ( DocumentState findedNode: searchInfo.docs) {
							if ( findedNode.getNodeId() == mainDoc.getNodeId() ) {
								if ( findedNode instanceof IEvhtFindedNode )
									fTextPos = ((IEvhtFindedNode)findedNode).getMaxRelevancyPos();
							
								break;
							}
						}
						
						textHighLighter = new TextHighLighter( positions, fTextPos);
					}
					
				}
				
				textFormater = new TextFormater(textHighLighter);
				
			}
			
			boolean hasRowOnPrevBottom = false;
			
			// Neighbouring leaves are cast without a type check, so a formatted node's previous
			// and next leaves must also be IEvhtFormatedNode; their edge-row flags are passed to
			// the formatter.
			DocumentState tempNode = node.prevLeaf();
			if ( tempNode != null )
				hasRowOnPrevBottom = ((IEvhtFormatedNode)tempNode).hasRowOnBottom();
			
			boolean hasRowOnNextTop = false;
			
			tempNode = node.nextLeaf();
			if ( tempNode != null )
				hasRowOnNextTop = ((IEvhtFormatedNode)tempNode).hasRowOnTop();
			
			text = ((IEvhtFormatedNode) node).getFormatedText(textFormater, hasRowOnPrevBottom, hasRowOnNextTop);
		}
		else
			text = node.getText();
		
		long nodeKey = node.getNodeId();

		Utils.LOG.i(getClass(), "text: " + text);
		
		// Blank text adds nothing to the page, but the row ID below is still recorded.
		if ( StringUtils.isBlank(text)) {
			Utils.LOG.w(getClass(), "no text for rorID: " + nodeKey);
		}
		else {
			
			textCount += text.length();
			
			if ( top ) {
				html.addTop( text, nodeKey);
			}
			else {
				html.addBottom( text, nodeKey);
				Utils.LOG.d( getClass(), "ADD ROWID TO BOTTOM ->" + nodeKey);
			}
		}
		
		if ( top )
			mainDoc.addRowIDTop(nodeKey);
		else
			mainDoc.addRowIDBottom(nodeKey);
		
	}

	/**
	 * Queues a leaf for rendering and counts its characters toward the walk's budget; a blank leaf
	 * is neither queued nor counted, yet its row ID is still recorded on mainDoc.
	 */
	private void addNode(DocumentState node, boolean top)
	{
		long nodeKey = node.getNodeId();
		String text = node.getText();
		
		if ( StringUtils.isBlank(text)) {
			Utils.LOG.w(getClass(), "no text for rorID: " + nodeKey);
		}
		else {
			
			textCount += text.length();
			
			if ( top ) {
				mDownloadedList.add(0, node);
				Utils.LOG.d( getClass(), "ADD ROWID TO TOP ->" + nodeKey);
			}
			else {
				mDownloadedList.add(node);
				Utils.LOG.d( getClass(), "ADD ROWID TO BOTTOM ->" + nodeKey);
			}
		}
		
		if ( top )
			mainDoc.addRowIDTop(nodeKey);
		else
			mainDoc.addRowIDBottom(nodeKey);
		
	}
	
	private void processDownloadedNodes(SearchObject searchInfo)
	{
		// Every node goes to the bottom because mDownloadedList is already in document order.
		for (DocumentState doc: mDownloadedList )
			addText(doc, false, searchInfo);
	}
	
	/**
	 * The first downward walk gets half the budget, and each later walk gets whatever is still
	 * missing. The loop ends once totalCount reaches size or both directions are exhausted.
	 * Example with size 7680: down loads 4000 toward 3840, so up is asked for 3680; if it loads
	 * 3700, the total of 7700 ends the loop. A first downward pass that alone meets the budget
	 * does not end the loop, so the upward side still loads once with 3840.
	 */
	private void downloadAroudEntryPoint(int size, SearchObject searchInfo) 
	{
		beginNotReached = true;
		endNotReached = true;
		boolean firstDownlaod = true;
		long textToLoad = size/2;
		long totalCount = 0;
		
		while ((endNotReached || beginNotReached)) {
			
			if ((endNotReached)) {

				endNotReached = treeDownLoad(textToLoad, searchInfo);

				totalCount = totalCount + textCount;
				
				if (size > totalCount) {
					textToLoad = size - totalCount;
					firstDownlaod = false;
				} else if (!firstDownlaod) {
					break;
				}

			}

		    if ((beginNotReached))  {

				beginNotReached = treeUPDownLoad(textToLoad, searchInfo);
				
				totalCount = totalCount + textCount;
				
				if (size > totalCount) {
					textToLoad = (size) - totalCount;
				} else
				{
					break;
				}
				 
		    }
		    
			if (totalCount >= size) {
				break;
			}
			
		}
		
	}

	/**
	 * Walks nextLeaf from mlastLeaf, appending leaves until their text reaches size. Past the
	 * budget it keeps going while the leaf just added has a row on its bottom and the next leaf a
	 * row on its top, so such a joined pair is not split. Example: with size 3840 and leaves of
	 * 2000 characters, two leaves load (4000) and the walk stops, unless the second and third
	 * join.
	 */
	private boolean treeDownLoad(long size, SearchObject searchInfo) {
		
		boolean result = false;
		
		Utils.LOG.d( getClass(), "DOCLOAD: start treeDownLoad");
		
		textCount = 0;
		boolean tryDownload = false;
		
		DocumentState nextNodeLeaf = mlastLeaf;
		
		while (true)
		{
			if (nextNodeLeaf == null) {
				Utils.LOG.d( getClass(), "DOCLOAD: next leaf is NULL");
				break;
			}
		
			Utils.LOG.d( getClass(), "DOCLOAD: Found next leaf -> " + nextNodeLeaf.rowID);
			addNode(nextNodeLeaf, false);
			
			boolean rowOnBottom = false;
			
			if (nextNodeLeaf instanceof IEvhtFormatedNode)
				rowOnBottom = ((IEvhtFormatedNode)nextNodeLeaf).hasRowOnBottom();
			
			nextNodeLeaf = nextNodeLeaf.nextLeaf();
			
			if (nextNodeLeaf != null && nextNodeLeaf instanceof IEvhtFormatedNode) {
				if (rowOnBottom)
					tryDownload = ((IEvhtFormatedNode)nextNodeLeaf).hasRowOnTop();
				else
					tryDownload = false;
			}
			
			if ( textCount < size)
				continue;
			else if (tryDownload)
					continue;
			else
				break;
			
		}
		
		// On success mlastLeaf moves to the first leaf not loaded; when the tree ends it keeps the
		// leaf this walk started from, and false is returned.
		if (nextNodeLeaf != null) {
			mlastLeaf = nextNodeLeaf;
			result = true;
			Utils.LOG.d( getClass(), "DOCLOAD: finish treeDownLoad");
		}
		
		return result;
		
	}

	/**
	 * Mirrors treeDownLoad going up through prevLeaf from mfirstLeaf: leaves are prepended, and
	 * the join test pairs the added leaf's top row with the previous leaf's bottom row.
	 */
	private boolean treeUPDownLoad(long size, SearchObject searchInfo) {

		boolean result = false;
		Utils.LOG.d( getClass(), "DOCLOAD: start treeUPDownLoad");
		textCount = 0;
		boolean tryDownload = false;
		
		DocumentState prevNodeLeaf = mfirstLeaf;

		while (true)
		{
				if (prevNodeLeaf == null) {
					Utils.LOG.d( getClass(), "DOCLOAD: prev leaf is NULL");
					break;
				}

				Utils.LOG.d( getClass(), "DOCLOAD: Found prev leaf -> " + prevNodeLeaf.rowID);
				addNode(prevNodeLeaf, true);
				
				boolean rowOnTop = false;
				if (prevNodeLeaf instanceof IEvhtFormatedNode)
					rowOnTop = ((IEvhtFormatedNode)prevNodeLeaf).hasRowOnTop();
				
				prevNodeLeaf = prevNodeLeaf.prevLeaf();
				
				if (prevNodeLeaf != null && prevNodeLeaf instanceof IEvhtFormatedNode) {
					if (rowOnTop)
						tryDownload = ((IEvhtFormatedNode)prevNodeLeaf).hasRowOnBottom();
					else
						tryDownload = false;
				}
				
				if ( textCount < size)
					continue;
				else if (tryDownload)
						continue;
				else
					break;
				
		}
			
		// mfirstLeaf moves to the first leaf above the loaded ones; when the walk runs off the top
		// it keeps the leaf this walk started from.
		if (prevNodeLeaf != null) {
			mfirstLeaf = prevNodeLeaf;
			result = true;
		}
			
		return result;
			
	}
	
}
