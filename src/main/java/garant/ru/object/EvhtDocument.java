/*
 * Gives access to one stored document laid out as files under workDocsDirectory/<docId>/: a header
 * and user-data plist, body files of nodes, a caption file, LMDB indexes mapping node ids to
 * indexes and indexes to flags, a search index and position files. Node keys carry the document id
 * in their upper 32 bits, so the document's own key is docId << 32. Lookups by key first resolve a
 * body index through nodeIndexById, then read the body or caption files. Parsed files, resolved
 * indexes, captions and the last lemma's positions are kept in instance maps that resetUpdated
 * empties, and the methods that change these maps are synchronized on the instance.
 */
package garant.ru.object;

import garant.ru.LibPlist;
import garant.ru.exception.FileStorageException;
import garant.ru.manager.DocumentUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import utils.reznic.net.Utils;

public class EvhtDocument
        extends EvhtNodePrim {
    /**
     * Header dict, loaded on first use by checkDocHeader; null means not loaded yet or the last
     * load failed.
     */
    private Map<Object, Object> mHeaderData;
    /**
     * The userData dict from the same .evht file as the header, loaded lazily by checkUserData.
     */
    private Map<Object, Object> mUserData;
    /**
     * Body parser used by the latest loadNode call; the same object is also held in
     * mBodyParsersCache.
     */
    private LibPlist mBodyParser;
    /**
     * Positions returned for mPrevLemma, handed back unchanged when the same lemma is asked for
     * again.
     */
    private long[] mPositionsForPrevLemma;

    /**
     * Caption parsers grouped by a caller-supplied cache key, each group mapping an index name to
     * a parsed .evhtc file; a group stays until release(key) or resetUpdated.
     */
    private Map<Object, Map> mParsersCache = new HashMap<>();

    /**
     * Parsed .evhtd body files keyed by their full path, so each body file is parsed once until
     * resetUpdated.
     */
    private Map<String, LibPlist> mBodyParsersCache = new HashMap<>();

    /**
     * Caption lists cached by node id and by node index; each list holds the title at 0 and the
     * description at 1.
     */
    private Map<Long, List<String>> mCaptionsForNodeKey = new HashMap<>();
    private Map<Long, List<String>> mCaptionsForNodeIndex = new HashMap<>();

    /**
     * Node id to positive body index, filled from the NODEIDX LMDB; misses and non-positive
     * results are not stored.
     */
    private Map<Long, Long> mNodeIndexById = new HashMap<>();

    /**
     * Last lemma looked up by positionsForLemma; resetUpdated sets it to null.
     */
    private String mPrevLemma = new String();
    private long mDocId;

    public EvhtDocument(long docId) {
        // Document key: the id shifted into the upper 32 bits with a zero lower half, e.g. docId 5
        // gives 21474836480, which loadByKey compares against.
        super(docId << 32);
        mDocId = docId;
    }

    private synchronized boolean checkDocHeader() {
        boolean rv = true;
        // When the read returns null the field stays null, so the next call tries the file again
        // instead of remembering the failure.
        if (mHeaderData == null) {
            mHeaderData = (Map<Object, Object>) LibPlist
                    .getNodeData(
                            DocumentUpdater.getInstance().workDocsDirectory + mDocId
                                    + "/" + mDocId + ".evht",
                            "header", 0L);
            rv = mHeaderData != null;
        }
        return rv;
    }

    private synchronized boolean checkUserData() {
        boolean rv = true;
        if (mUserData == null) {
            mUserData = (Map<Object, Object>) LibPlist
                    .getNodeDataByKey(
                            DocumentUpdater.getInstance().workDocsDirectory + mDocId
                                    + "/" + mDocId + ".evht",
                            "userData");
            rv = mUserData != null;
        }
        return rv;
    }

    public synchronized Long compDate() {
        // Returns null both when user data fails to load and when it has no compDate entry.
        if (checkUserData() && mUserData.containsKey("compDate")) {
            return (Long) mUserData.get("compDate");
        }
        return null;
    }

    @Override
    public synchronized String title() {
        // Falls back to an error text carrying the document id, never null, when the header or its
        // Name entry is missing.
        if (checkDocHeader() && mHeaderData.containsKey("Name")) {
            return (String) mHeaderData.get("Name");
        }
        return "Ошибка загрузки названия документа " + mDocId;
    }

    @Override
    public synchronized String shortDescription() {
        if (checkDocHeader() && mHeaderData.containsKey("ShortName")) {
            return (String) mHeaderData.get("ShortName");
        }
        return "Ошибка загрузки описания документа " + mDocId;
    }

    @Override
    public long getIndex() {
        // The document object reports index 1 whatever its nodes are.
        return 1;
    }

    @Override
    public DocumentState getDoc() {
        return this;
    }

    public synchronized long getFormat()
            throws FileStorageException {
        // Unlike title, a header that cannot be loaded is an error here; a loaded header without
        // nodeflags yields 0.
        if (!checkDocHeader()) {
            final String evhtFilePath =
                    DocumentUpdater.getInstance().workDocsDirectory + mDocId
                            + "/" + mDocId + ".evht";
            throw new FileStorageException(
                    "checkDocHeader hasn't loaded for:" + evhtFilePath);
        }
        if (mHeaderData.containsKey("nodeflags")) {
            return (Long) mHeaderData.get("nodeflags");
        }
        return 0;
    }

    public long getType() {
        return 0L;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public long getDocId() {
        return mDocId;
    }

    public synchronized EvhtNode loadNode(long nodeId, long index) {
        if (index > 0) {
            try {
                // bodies are split into files of 1000 nodes each
                int indexForParser = (int) ((index - 1) / 1000);
                int indexForBody = (int) ((index - 1) % 1000);
                String evhtdFilePath =
                        DocumentUpdater.getInstance().workDocsDirectory + mDocId
                                + "/" + mDocId + ".evhtd"
                                + Integer.toString(indexForParser);
                // A body file is parsed only on first use and then cached by path; mBodyParser is
                // left pointing at whichever file was used last.
                if (mBodyParsersCache.containsKey(evhtdFilePath)) {
                    mBodyParser = mBodyParsersCache.get(evhtdFilePath);
                } else {
                    mBodyParser = new LibPlist();
                    mBodyParser.parseBPlist(evhtdFilePath);
                    mBodyParsersCache.put(evhtdFilePath, mBodyParser);
                }
                Map nodeData = mBodyParser.getNodeData("nodes",
                        indexForBody);
                if (nodeData != null) {
                    // A nodeId of 0, as passed by loadNodeByIndex, is replaced by the id stored in
                    // the node data when one is present.
                    if (nodeId == 0) {
                        if (nodeData.containsKey("id")) {
                            nodeId = (Long) nodeData.get("id");
                        }
                    }
                    return new EvhtNode(this, nodeId, index, nodeData);
                }
            } catch (Exception e) {
                // Any failure, including a parse error, is logged and turns into a null result.
                Utils.LOG.e(getClass(), e, e.getLocalizedMessage());
            }
        }
        return null;
    }

    public synchronized EvhtNode loadNodeByIndex(long index) {
        return loadNode(0, index);
    }

    @SuppressWarnings("unchecked")
    public synchronized DocumentState loadByKey(long key)
            throws FileStorageException {
        EvhtNodePrim rv = null;
        // The document's own key has a zero lower half; any other key is treated as a node key and
        // needs a positive index.
        if ((mDocId << 32) == key) {
            rv = this;
        } else {
            long nodeIndex = nodeIndexById(key);
            if (nodeIndex > 0) {
                // loadNode keeps key as the node id as given, since it reads the stored id only
                // for a zero id.
                rv = loadNode(key, nodeIndex);
            }
        }
        return rv;
    }

    public synchronized boolean checkNode(long nodeId)
            throws FileStorageException {
        long nodeIndex = nodeIndexById(nodeId);
        // Throws when the NODEIDX database cannot be opened instead of returning false; an unknown
        // id gives false.
        return nodeIndex > 0;
    }

    private synchronized long nodeIndexById(long nodeId)
            throws FileStorageException {
        long retIndex;
        // A cached hit avoids reopening the LMDB; a miss opens, reads and closes it on every call.
        if (mNodeIndexById.containsKey(nodeId)) {
            retIndex = mNodeIndexById.get(nodeId);
        } else {
            String lmdbIndexPath =
                    DocumentUpdater.getInstance().workDocsDirectory + mDocId
                            + "/" + mDocId + "NODEIDX";
            LibPlist lmdbIndex = new LibPlist();
            if (!lmdbIndex.lmdbOpenDB(lmdbIndexPath)) {
                throw new FileStorageException(
                        "Couldn't open lmdb dataBase for path:" + lmdbIndexPath
                                + " and nodeId:" + nodeId);
            }
            retIndex = lmdbIndex.lmdbGetLong(nodeId);
            lmdbIndex.lmdbCloseDB();
            // Results below 1 mean not found and are normalised to 0 without caching, so a later
            // call looks the id up again.
            if (retIndex < 1) {
                retIndex = 0;
            } else {
                mNodeIndexById.put(nodeId, retIndex);
            }
        }
        return retIndex;
    }

    private synchronized LibPlist getCachedParser(Object cacheKey,
            String indexName) {
        LibPlist captionsParser = null;
        String evhtCaptionsFilePath =
                DocumentUpdater.getInstance().workDocsDirectory + mDocId + "/"
                        + mDocId + ".evhtc";
        try {
            // A null cache key gets no parser, which sends callers to the per-call static lookup.
            if (cacheKey != null) {
                Map<String, LibPlist> docParsers;
                // Each cache key owns its own group, so the same .evhtc file may be parsed once
                // per key and index name.
                if (mParsersCache.containsKey(cacheKey)) {
                    docParsers = mParsersCache.get(cacheKey);
                    if (docParsers.containsKey(indexName)) {
                        captionsParser = docParsers.get(indexName);
                    } else {
                        captionsParser = new LibPlist();
                        captionsParser.parseBPlist(evhtCaptionsFilePath);
                        docParsers.put(indexName, captionsParser);
                    }
                } else {
                    captionsParser = new LibPlist();
                    captionsParser.parseBPlist(evhtCaptionsFilePath);
                    docParsers = new HashMap<>();
                    docParsers.put(indexName, captionsParser);
                    mParsersCache.put(cacheKey, docParsers);
                }
            }
        } catch (Exception e) {
            // A parse failure returns null and stores nothing for that name, so the next call
            // retries the parse.
            Utils.LOG.e(getClass(), e, "getCachedParser");
            captionsParser = null;
        }
        return captionsParser;
    }

    public synchronized List<String> nodeCaptionsByIndex(final long nodeIndex,
            Object cacheKey) {
        List<String> captions = null;
        try {
            LibPlist captionsParser;
            // With a parser cached under cacheKey the file stays parsed between calls; otherwise
            // the static call reads the file for this one lookup.
            if ((captionsParser = getCachedParser(cacheKey,
                    "evhtc")) != null) {
                captions = captionsParser.getCaptionsByIndex(nodeIndex);

            } else {
                String evhtCaptionsFilePath =
                        DocumentUpdater.getInstance().workDocsDirectory + mDocId
                                + "/" + mDocId + ".evhtc";
                captions = (List<String>) LibPlist
                        .getCaptionsByIndex(evhtCaptionsFilePath, nodeIndex);
            }

        } catch (Exception e) {
            // Failures are logged and give null captions, which callers treat as not found.
            Utils.LOG.e(getClass(), e, "nodeCaptionsByIndex");
        }
        return captions;
    }

    // walks back from the previous index until a non-empty caption is found
    private synchronized List<String> getCaptionsWithParentCheck(
            final long nodeIndex, final int num, Object cacheKey) {
        // Results are cached by node index only, whichever num was requested.
        if (!mCaptionsForNodeIndex.containsKey(nodeIndex)) {
            long captionIndex;
            // The search starts one below nodeIndex. Example: nodeIndex 5, num 0: index 4 is read;
            // if its title is empty, index 3 is read, and so on down to index 0, whose list is
            // returned even if still empty.
            captionIndex = nodeIndex - 1;
            List<String> captions;
            do {
                Utils.LOG.d(new String[] {
                        "getCaption try get caption num: " + num
                                + " for index:" + nodeIndex });
                // A null lookup anywhere aborts the walk with null, and nothing is cached for this
                // index.
                if ((captions = nodeCaptionsByIndex(captionIndex,
                        cacheKey)) == null) {
                    return null;
                }
                captionIndex--;
            } while (captionIndex >= 0 && captions.get(num).length() == 0);

            if (captions == null) {
                throw (new AssertionError("Captions not found!"));
            }
            mCaptionsForNodeIndex.put(nodeIndex, captions);
            return captions;
        } else {
            return mCaptionsForNodeIndex.get(nodeIndex);
        }
    }

    private synchronized String getCaption(final long nodeId, final int num,
            Object cacheKey) throws FileStorageException {
        String caption = null;
        // The node-id cache stores the whole list, so title and description for the same node
        // share one lookup.
        if (mCaptionsForNodeKey.containsKey(nodeId)) {
            caption = mCaptionsForNodeKey.get(nodeId).get(num);
        } else {
            long nodeIndex;
            // An unknown node id (index 0) leaves caption null; an unopenable NODEIDX throws.
            if ((nodeIndex = nodeIndexById(nodeId)) > 0) {
                List<String> captions =
                        getCaptionsWithParentCheck(nodeIndex, num, cacheKey);

                if (captions != null) {
                    if (!mCaptionsForNodeKey.containsKey(nodeId)) {
                        mCaptionsForNodeKey.put(nodeId, captions);
                    }
                    caption = captions.get(num);
                }
            }
        }
        return caption;
    }

    private synchronized String getCaption(final long nodeId, final int num)
            throws FileStorageException {
        // Without a cache key the captions come from the static per-call read of the .evhtc file.
        return getCaption(nodeId, num, null);
    }

    synchronized public String nodeTitleByKey(long nodeId)
            throws FileStorageException {
        // Throws only when the NODEIDX database cannot be opened; an unknown id gives null.
        return getCaption(nodeId, 0);
    }

    synchronized public String nodeTitleByKey(long nodeId, Object cacheKey)
            throws FileStorageException {
        return getCaption(nodeId, 0, cacheKey);
    }

    synchronized public String nodeDescrByKey(long nodeId)
            throws FileStorageException {
        return getCaption(nodeId, 1);
    }

    synchronized public String nodeDescrByKey(long nodeId, Object cacheKey)
            throws FileStorageException {
        return getCaption(nodeId, 1, cacheKey);
    }

    synchronized public String nodeTitleByIndex(long nodeIndex,
            Object cacheKey) {
        List<String> captions;
        captions = getCaptionsWithParentCheck(nodeIndex, 0,
                cacheKey);
        // Both index-based accessors require at least two entries, so a list holding only a title
        // gives null here too.
        if (captions != null
                && captions.size() >= 2) {
            return captions.get(0);
        }
        return null;
    }

    synchronized public String nodeDescrByIndex(long nodeIndex,
            Object cacheKey) {
        List<String> captions;
        captions = getCaptionsWithParentCheck(nodeIndex, 1,
                cacheKey);
        if (captions != null
                && captions.size() >= 2) {
            return captions.get(1);
        }
        return null;
    }

    synchronized public void visibleListbyParent(LibPlist lmdbNodeIdxIndex,
            LibPlist nbpParser, LibPlist lmdbFlagsIndex, DocumentState parent,
            List result) {
        // Children are looked up in the .evhtnbp parser by the parent's node id written as a
        // decimal string.
        List<Long> childsList =
                nbpParser.getNodesByParent(Long.toString(parent.getNodeId()));
        if (childsList != null) {
            for (Long child : childsList) {
                // Each child id is mapped to its body index via NODEIDX, and that index, narrowed
                // to int, keys the NODEFLAGS lookup.
                long index = lmdbNodeIdxIndex.lmdbGetLong(child);
                long flags = lmdbFlagsIndex.lmdbGetInt((int) index);
                // flag 2 marks a hidden node
                if ((flags & 2L) == 0) {
                    EvhtProxyNode proxyNode =
                            EvhtProxyNode.makeWithCacheKey(child, index,
                                    result);
                    result.add(proxyNode);
                    parent.addChild(proxyNode);
                    parent.haveChildren = true;
                    // Depth-first, pre-order: a visible node is added before its descendants, and
                    // a hidden node's whole subtree is skipped because the recursion runs only for
                    // visible nodes.
                    visibleListbyParent(lmdbNodeIdxIndex, nbpParser,
                            lmdbFlagsIndex, proxyNode, result);
                }
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void releaseParsers(Map<String, LibPlist> docParsers) {
        // Releases every parser in the group; removing the group from mParsersCache is left to the
        // caller.
        Iterator iterator = docParsers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            LibPlist parser = (LibPlist) pair.getValue();
            parser.release();
        }
    }

    public synchronized void release(Object key) {
        // Unknown keys are ignored, so a second release of the same key does nothing.
        if (mParsersCache.containsKey(key)) {
            Map<String, LibPlist> docParsers = mParsersCache.get(key);
            releaseParsers(docParsers);
            mParsersCache.remove(key);
        }
    }

    public synchronized List<DocumentState> makeProxyList(
            List<Long> nodeIdList) {
        DocumentState proxyNode;
        KeyList<DocumentState> proxyList = new KeyList<>();
        for (Long nodeId : nodeIdList) {
            // The document id sits in the upper 32 bits of a node id, e.g. ((5 << 32) + 7) >> 32
            // gives 5; ids from other documents are logged and skipped.
            long docId = nodeId >> 32;
            if (docId == mDocId) {
                proxyNode = EvhtProxyNode.makeWithCacheKey(nodeId, null);
                try {
                    // The list being built serves as the cache key, grouping the caption parsers
                    // opened for this batch so release(proxyList) can free them afterwards.
                    proxyNode.title = nodeTitleByKey(nodeId, proxyList);
                    proxyNode.shortDescription = nodeDescrByKey(nodeId,
                            proxyList);
                    proxyList.add(proxyNode);
                } catch (FileStorageException e) {
                    // A node whose index database cannot be opened is left out of the list and the
                    // loop goes on.
                    e.printStackTrace();
                }
            } else
                Utils.LOG.d(new String[] {
                        "makeProxyList nodeId " + nodeId
                                + " doesn't exists in document " + mDocId });
        }
        if (proxyList.size() > 0) {
            release(proxyList);
        }
        return proxyList;
    }

    public synchronized long[] positionsForLemma(String lemma) {
        long[] rv = null;
        // Only the last non-empty result is remembered; a different lemma replaces it.
        if(mPrevLemma!=null && (mPrevLemma.compareTo(lemma) == 0)){
            rv = mPositionsForPrevLemma;
        }else {
            String dbFileName =
                    DocumentUpdater.getInstance().workDocsDirectory + "/"
                            + Long.toString(mDocId) + "/" + Long.toString(mDocId)
                            + "SEARCHIDX";
            rv = LibPlist.getOffset(dbFileName, lemma);

            if (rv != null &&
                    rv.length > 0) {
                // first value: 0 - positions follow inline, 1 - reference to a .lem file
                long type = rv[0];
                if (type == 0) {
                    // Example of the inline case: {0, 12, 40} becomes {12, 40}.
                    rv = Arrays.copyOfRange(rv, 1, rv.length);
                } else if (type == 1 && rv.length > 1) {
                    // Example: {1, 7} reads <docId>/<docId>/7.lem and returns its positions as a
                    // plain array.
                    long ref = rv[1];
                    String partialIndexFileName =
                            DocumentUpdater.getInstance().workDocsDirectory
                                    + mDocId + "/" + mDocId + "/" + ref
                                    + ".lem";
                    List<Long> pos = (List<Long>) LibPlist.getPosList(partialIndexFileName);
                    if (pos != null) {
                        rv = new long[pos.size()];
                        for (int i = 0; i < pos.size(); i++) {
                            rv[i] = pos.get(i);
                        }
                    } else {
                        // An unreadable .lem file gives no positions, not the {1, ref} pair.
                        rv = null;
                    }
                }
            }
            // Null or empty results are not memoised, so a miss is looked up again on the next
            // call.
            if (rv != null && rv.length > 0) {
                mPrevLemma = lemma;
                mPositionsForPrevLemma = rv;
                Utils.LOG.d(getClass(),new String[] {
                        "positionsForLemma for doc " + mDocId + " lemma:" + lemma
                                + " positions count:" + rv.length
                });

            }
            else
            {
                Utils.LOG.d(getClass(),new String[] {
                        "positionsForLemma for doc " + mDocId + " lemma:" + lemma
                                + " positions not Found"
                });

            }

        }
        return rv;
    }

    public synchronized void resetUpdated() {
        // Dropping every cache makes each accessor reread its files on next use; with mPrevLemma
        // null, positionsForLemma skips its memo branch until a new non-empty result is stored.
        mHeaderData = null;
        mUserData = null;
        if (mBodyParser != null) {
            mBodyParser.release();
            mBodyParser = null;
        }
        if (mParsersCache != null && !mParsersCache.isEmpty()) {
            Iterator it = mParsersCache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Map> pair = (Map.Entry) it.next();
                Map<String, LibPlist> docParsers = pair.getValue();
                releaseParsers(docParsers);
            }
            mParsersCache.clear();
        }
        if (mBodyParsersCache != null && !mBodyParsersCache.isEmpty()) {
            Iterator it = mBodyParsersCache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, LibPlist> pair = (Map.Entry) it.next();
                LibPlist parser = pair.getValue();
                parser.release();
            }
            mBodyParsersCache.clear();
        }
        mCaptionsForNodeKey.clear();
        mCaptionsForNodeIndex.clear();

        mNodeIndexById.clear();
        mPrevLemma = null;
        mPositionsForPrevLemma = null;
    }

    /**
     * Builds a flat list of every visible node in pre-order, each proxy linked to its parent; the
     * document's own proxy is the root and is not itself in the list. Returns null when a plist
     * read fails.
     */
    public ArrayList<DocumentState> allVisibleNodesInDocument() {
        KeyList<DocumentState> list = null;
        try {
            long startTime = System.currentTimeMillis();
            String evhtnbpFilePath =
                    DocumentUpdater.getInstance().workDocsDirectory + mDocId
                            + "/" + mDocId + ".evhtnbp";
            LibPlist nbpParser = new LibPlist();
            nbpParser.parseBPlist(evhtnbpFilePath);

            String dbNodeIdxFileName =
                    DocumentUpdater.getInstance().workDocsDirectory + "/"
                            + Long.toString(mDocId) + "/"
                            + Long.toString(mDocId) + "NODEIDX";
            LibPlist lmdbNodeIdxIndex = new LibPlist();
            lmdbNodeIdxIndex.lmdbOpenDB(dbNodeIdxFileName);

            String dbFileName =
                    DocumentUpdater.getInstance().workDocsDirectory + "/"
                            + Long.toString(mDocId) + "/"
                            + Long.toString(mDocId)
                            + "NODEFLAGS";
            LibPlist lmdbFlagIndex = new LibPlist();
            lmdbFlagIndex.lmdbOpenDB(dbFileName);

            list = new KeyList<DocumentState>();

            // The root proxy uses the document key and index 1.
            EvhtProxyNode proxyDoc = EvhtProxyNode
                    .makeWithCacheKey(getNodeId(), getIndex(), list);

            visibleListbyParent(lmdbNodeIdxIndex, nbpParser, lmdbFlagIndex,
                    proxyDoc, list);

            Utils.LOG.d(new String[] {
                    "allVisibleNodesInDocument build time:"
                            + (System.currentTimeMillis() - startTime) });

            // The three readers are opened for this call only and closed here after the walk, not
            // kept in the instance maps.
            nbpParser.release();
            lmdbFlagIndex.lmdbCloseDB();
            lmdbNodeIdxIndex.lmdbCloseDB();
        } catch (LibPlist.PlistException e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    public long getFormatByIndex(long index) {
        String dbFileName =
                DocumentUpdater.getInstance().workDocsDirectory + "/"
                        + Long.toString(mDocId) + "/" + Long.toString(mDocId)
                        + "NODEFLAGS";
        long nodeFlag = LibPlist.lmdbGetNodeFlagByIndex(dbFileName, index);
        // Negative results from the flag lookup are reported as 0.
        if (nodeFlag < 0) {
            nodeFlag = 0;
        }
        return nodeFlag;
    }

    public List<Object> multy(long multyId) {
        // Reads the .evhtl file on every call, with the id passed as a decimal string.
        String evhtlFilePath = DocumentUpdater.getInstance().workDocsDirectory + mDocId
                + "/" + mDocId + ".evhtl";
        return (List<Object>) LibPlist.getMultyById(evhtlFilePath, Long.toString(multyId));
    }
    public long nodeIndexForPos(long pos) {
        String idxpFilePath = DocumentUpdater.getInstance().workDocsDirectory + mDocId
                + "/" + mDocId + ".idxp";
        // No caching: each call reads the .idxp file through LibPlist.
        long nodeIndex = LibPlist.getNodeIndexForPos(idxpFilePath, pos);
        Utils.LOG.d(getClass(),new String[]{"nodeIndexForPos "+ pos + " find index:"+nodeIndex + " for doc:"+mDocId});
        return nodeIndex;
    }
    public long[] nodeIndexesForPositions(long[] positions) {
        String idxpFilePath = DocumentUpdater.getInstance().workDocsDirectory + mDocId
                + "/" + mDocId + ".idxp";
        // Both positions and the returned array are dereferenced for the log line, so neither may
        // be null.
        long[] nodeIndexes = LibPlist.getNodeIndexesForPositions(idxpFilePath, positions);
        Utils.LOG.d(getClass(),new String[]{"nodeIndexesForPositions count "
                + positions.length
                + " find indexes count:"
                + nodeIndexes.length + " for doc:"+mDocId});

        return nodeIndexes;
    }


}
