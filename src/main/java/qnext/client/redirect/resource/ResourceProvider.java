/*
 * Serves resource requests for one redirect session. Each request becomes a ResourceItem on a
 * background task, is checked for zone access, and is resolved to a node in the zone's service. It
 * is then answered with either a JSON description of the node or the node's raw data. Replies go
 * to the server as a numbered series of ProvideResPacket calls, and each call returns the server's
 * response; sendChunk holds one chunk back so the final chunk can carry the last flag. Any failure
 * ends the request with one last packet whose status is an error code, and an optional Swing
 * dialog tracks each request's progress.
 */
package qnext.client.redirect.resource;

import com.zalrelix.comm.util.codec.digest.DigestUtil;
import com.zalrelix.service.resource.DataRequest;
import com.zalrelix.service.resource.IDataSession;
import com.zalrelix.service.resource.INode;
import com.zalrelix.service.resource.IResource;
import com.zalrelix.service.resource.IService;
import com.zalrelix.service.resource.ResourceException;
import com.zalrelix.utility.BackgroundTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import qnext.client.implement.PeerService;
import qnext.client.internal.ResourceManager;
import qnext.client.internal.ServerResponse;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.JsonEncoder;
import qnext.client.redirect.request.ProvideResPacket;
import qnext.protocol.ErrorCodes;

/**
 * a provide class for a given resource id (which is a node id).
 */
public class ResourceProvider {

    /**
     * Largest number of bytes read into one data packet; also the buffer size used to cut JSON
     * text into packets.
     */
    private static final int CHUNK_SIZE = 32768;

    Logger logger = DebugLoggers.getLogger(LogCategory.REDIRECT);

    private RedirectSession transport;
    /**
     * The URL and the four ids below are passed unchanged into every ProvideResPacket this
     * instance sends.
     */
    private URL url;
    private Integer oemId;
    private Integer uid;
    private Integer sessionId;
    private Integer privateId;

    /**
     * Supplies the ResourceManager used for zone access checks and lookups, and is handed to each
     * packet.
     */
    private Redirect redirect;

    /**
     * Stays null unless the system property enables it and is then assigned later on the Swing
     * event thread, so every use checks for null and early requests may not reach the dialog.
     */
    private ResDialog debugDialog = null;

    /**
     * Leaves every field null; main uses it only to run the parser test, which needs no server.
     */
    public ResourceProvider() {
    }

    public ResourceProvider(Redirect redirect, RedirectSession transport, URL url, Integer oemId, Integer uid,
            Integer sessionId, Integer privateId) {
        this.transport = transport;
        this.url = url;
        this.oemId = oemId;
        this.uid = uid;
        this.sessionId = sessionId;
        this.privateId = privateId;
        this.redirect = redirect;
        // Only the exact text "true", in any letter case, turns the dialog on; any other value or
        // no property leaves it off.
        String sysprop = System.getProperty("qnext.server.resdialog");
        if (sysprop != null && sysprop.equalsIgnoreCase("true")) {
            // The dialog is created on the event thread through invokeLater, so the constructor
            // returns without waiting for it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    debugDialog = new ResDialog(null, false);
                    debugDialog.pack();
                    debugDialog.setVisible(true);
                }
            });
        }
    }

    /**
     * handles a resource request in a background task
     */
    public void provideResource(final Integer requestorUID, final String serverRequestUUID, 
    			final Integer zoneId, final String resId, final Boolean recurseProperties,
                final Boolean download, final String mimeType, final String resTransformProps,
                final String resPropsFilter,
                final int fromByte, final int toByte) {

        // Running on a background task lets the caller return at once; the parameters are final so
        // the anonymous task can capture them.
        new BackgroundTask("provideResourceBackground", true) {
           
            @Override
            public void performTask() {
                // One ResourceItem carries the request's settings and its running state, such as
                // bytes sent, size and status, through every later step.
                ResourceItem resourceItem = new ResourceItem(resId, download);
                resourceItem.setServerRequestUUID(serverRequestUUID);
                resourceItem.setRequestorUID(requestorUID);
                resourceItem.setZoneID(zoneId);
                resourceItem.setRecurseProperties(recurseProperties);
                resourceItem.setMimeType(mimeType);
                resourceItem.setResTransformProps(resTransformProps);
                resourceItem.setResPropsFilter(resPropsFilter);
                resourceItem.setFromByte(fromByte);
                resourceItem.setToByte(toByte);
                logger.info("received resource request: " + resourceItem);
                if (debugDialog != null) {
                    debugDialog.addResourceItem(resourceItem);
                }
                // handleRequest catches its own exceptions and reports them, so the task body ends
                // normally even when the request fails.
                handleRequest(resourceItem);
            }
        }.start();
    }

    /**
     * Static, so packet numbers keep rising across all requests and all instances rather than
     * restarting per transfer.
     */
    private static int packetCounter = 0;

    /**
     * Synchronized so background tasks running at the same time never get the same number; the
     * first number handed out is 1.
     */
    private static synchronized int nextPacketNumber() {       
        return ++packetCounter;
    }

    /**
     * Sends a packet and returns the server response.
     */
    private ServerResponse sendPacket(ResourceItem resourceItem, byte[] data, int continuation, boolean last, Integer status, long total) throws Exception {
        int packetNumber = nextPacketNumber();
        logger.info("sending packet " + packetNumber + " for request UUID " + resourceItem.getRequestID());
        // The packet names the requestor and the server's request UUID so the reply can be matched
        // to its request; total is the size reported to the receiver, not the size of this packet.
        ServerResponse response = new ProvideResPacket(redirect,
                                                              url, oemId, uid,
                                                              sessionId, privateId, resourceItem.getRequestorUID(),
                                                              resourceItem.getServerRequestUUID(), resourceItem.getMimeType(),
                                                              data, packetNumber, last, status, total).execute();
        // Only a successful answer adds this packet's bytes to totalSent, so totalSent counts
        // acknowledged bytes only.
        if (response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED) {
            resourceItem.setTotalSent(resourceItem.getTotalSent() + data.length);            
            if (debugDialog != null) {
                // Example: 32768 bytes sent of a 65536-byte size gives round(0.5 * 100) = 50%. The
                // chunked senders set the size before their first packet, which supplies this
                // denominator.
                int percent = Math.round(resourceItem.getTotalSent() / (float)resourceItem.getSize().longValue() * 100f);
                debugDialog.updateResourceItemStatus(resourceItem, percent + "%");
                debugDialog.updateResourceItemSent(resourceItem, resourceItem.getTotalSent());
                debugDialog.updateResourceItemSize(resourceItem, resourceItem.getSize());
            }
        } else {
            // A failed packet is only marked here; sendChunk decides whether to stop the transfer.
            if (debugDialog != null) {
                debugDialog.updateResourceItemStatus(resourceItem, "trans.err");
            }
        }
        logger.info("received response " + response.getErrorCode() + " for packet " + packetNumber);
        return response;
    }

    /**
     * sends a text as a single, last packet with the given status
     */
    private ServerResponse sendText(ResourceItem resourceItem, String text, String mimeType, int status) throws Exception {
        // The whole text goes out as UTF-8 in one packet flagged last, with total equal to its
        // byte length, which suits short messages such as error texts.
        byte[] data = new byte[0];
        try {
            data = text.getBytes("utf8");
        } catch (UnsupportedEncodingException e) {
            return reportError(resourceItem, ErrorCodes.RES_GENERAL, "client error encoding string or json");
        }
        return sendPacket(resourceItem, data, 0, true, status, data.length);
    }

    /**
     * tell server error that happened. return response from send error to server
     */
     private ServerResponse reportError(ResourceItem resourceItem, int errorCode, String error) throws Exception {
        // The error code is stored on the item first, and the message then goes out as the final
        // packet whose status is that code instead of OPERATION_COMPLETED.
        logger.warning("error providing resource: " + errorCode + "; " + error);
        if (resourceItem != null) {
            resourceItem.setStatus(errorCode);            
        }        
        return sendText(resourceItem, error, "text/html", errorCode); 
        
    }
     
     /**
      * Logs each zone id with its peer service name at fine level, walking index 0 to zoneCount -
      * 1.
      */
     private void logZoneList() {
         try {
             logger.fine("--- ZONE LIST ---------------------------------");
             ResourceManager resMgr = redirect.getResourceManager();
             int len = resMgr.getZoneCount();
             if (len > 0) {
                 for (int i = 0; i < len; i++) {
                     int zoneId = resMgr.indexToID(i);
                     IService service = resMgr.getZoneResource(zoneId);
                     PeerService ps = resMgr.getZoneService(zoneId);
                     logger.fine("zone " + zoneId + " = " + ps.getName());
                 }
             }
             logger.fine("-----------------------------------------------");
         } catch (Exception e) {
             e.printStackTrace();
         }
     }

    private IService getZoneService(int id) throws Exception {
        // The zone list is logged on every lookup before the id is resolved.
        logZoneList();
        return redirect.getResourceManager().getZoneResource(id);
    }

    /**
     * convenience string utility
     */
    String indent(String s, int level) {
        // Prepends level spaces to s; for example, level 3 and "ab" gives "   ab".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < level; i++) {
            sb.append(" ");
        }
        sb.append(s);
        return sb.toString();
    }

    /**
     * utility to log node tree
     */
    private void logNodeTree(INode node, int level) throws ResourceException {
        // Walks the tree depth first, indenting each level by five more spaces; a null node or a
        // null child array ends that branch.
        if (null == node)
            return;
        String name = indent("name:" + node.getName(), level * 5);
        String path = indent("id  :" + node.getUniqueIdentifier(), level * 5);
        logger.info(name);        
        logger.info(path);
        INode[] children = node.getChildren();
        if (null == children)
            return;        
        for (int i = 0; i < children.length; i++) {
            logNodeTree(children[i], level+1);
        }
    }

    /**
     * finds the node for a resource path; an empty path means the root
     */
    private INode findNode(IService zoneService, String resourcePath) throws Exception {
        INode node = null;
        // A null or empty path selects the zone root, so a request with no resource id describes
        // or downloads the root.
        if (resourcePath == null || resourcePath.length() == 0) {
            node = zoneService.getRoot();
        } else {
            node = zoneService.findNode(resourcePath);
        }
        return node;
    }

    /**
     * determine if an object is a primitive, given the current primitives
     * supported in json
     */
    boolean isPrimitive(Object node) {
        // Accepts only String and the boxed number and Boolean types; null, Character, maps,
        // arrays and other objects fail, so fillNodeProperties leaves them out.
        if (node instanceof String)
            return true;
        if (node instanceof Long)
            return true;
        if (node instanceof Integer)
            return true;
        if (node instanceof Byte)
            return true;
        if (node instanceof Boolean)
            return true;
        if (node instanceof Short)
            return true;
        if (node instanceof Float)
            return true;
        if (node instanceof Double)
            return true;
        return false;
    }

    /**
     * determine if target string contains any of the semicolon separated
     * strings of the filter; an empty filter matches everything
     */
    private boolean matchesFilter(String filter, String s) {
        // A null key never matches, while a null or empty filter matches any non-null key.
        if (s == null)
            return false;
        if (filter == null || 1 > filter.length()) {
            return true;
        }
        // Matching is by substring: filter "image;audio" matches key "image.width". split drops
        // trailing empty pieces, so ";" yields no keys and matches nothing, but the empty piece
        // inside "a;;b" is found by indexOf in every key.
        String[] keys = filter.split(";");
        for (int j = 0; j < keys.length; j++) {
            if (s.indexOf(keys[j]) >= 0)
                return true;
        }
        return false;
    }

     /**
      * Sets the node's size and copies its primitive properties for each mime type; a node without
      * a resource is left untouched, and one without mime types gets only its size.
      */
     void fillNodeProperties(NodeTo nodeTo, INode node, String filters) throws ResourceException {
        IResource res = node.getResource();
        if (res == null)
            return;

        long size = res.getSize();
        nodeTo.setSize(size);
        String[] mimeTypes = res.getMimeTypes();
        if (mimeTypes == null)
            return;

        //.. add mime types that meet filter criteria
        for (int i = 0; i < mimeTypes.length; i++) {
            String mt = mimeTypes[i];
            
            // A mime type with no property map is skipped and the remaining types are still read.
            Map properties = res.getProperties(mt);
            if (properties == null)
                continue;

            // for each property, set if satisfies criteria
            Set keys = properties.keySet();            
            // The raw map's keys are cast to String as the loop reads them, so a non-String key
            // would throw ClassCastException here.
            for (String key : (Set<String>)keys) {
                if (matchesFilter(filters, key)) {
                    Object pv = properties.get(key);
                    // Values that are not JSON primitives are dropped silently.
                    if (isPrimitive(pv)) {
                        nodeTo.addMimeProperty(mt, key, pv);
                    }
                }
            }
        }
    }

    /**
     * build transfer object from zone node
     */
    private NodeTo buildNodeTo(INode node, boolean recurse, String filter) {
        // The requested node always gets all its primitive properties, because its filter is null.
        // Its direct children and its parent get properties only when recurse is set, and then
        // only keys passing the filter. Grandchildren are never included.
        try {
            String name = node.getName();
            String id = node.getUniqueIdentifier();
            NodeTo nodeTo = new NodeTo(name, id);
            fillNodeProperties(nodeTo, node, null);
            int childCount = node.getChildCount();
            for (int i = 0; i < childCount; i++) {
                INode childNode = node.getChild(i);
                // A missing child is skipped, so the transfer object can list fewer children than
                // getChildCount reports.
                if (childNode == null)
                    continue;                
                String childId = childNode.getUniqueIdentifier();
                String childName = childNode.getName();
                NodeTo childNodeTo = new NodeTo(childName, childId);
                if (recurse) {
                    fillNodeProperties(childNodeTo, childNode, filter);
                }
                nodeTo.addChildNode(childNodeTo);
            }
            INode parentNode = node.getParent();
            // Only the direct parent is attached; the chain above it is not walked.
            if (parentNode != null) {
                // set parent here as well
                String pid = parentNode.getUniqueIdentifier();
                String pname = parentNode.getName();
                NodeTo parentNodeTo = new NodeTo(pname, pid);
                if (recurse) {
                    fillNodeProperties(parentNodeTo, parentNode, filter);
                }
                nodeTo.setParent(parentNodeTo);
            }
            return nodeTo;

        } catch (ResourceException e) {
            // A ResourceException becomes null, which handleRequest reports as RES_GENERAL;
            // runtime exceptions still reach handleRequest's catch.
            return null;
        }
    }

    /**
     * queues a chunk and sends the one queued before; a null chunk flushes the
     * queue as the last packet. returns true if the transfer was aborted.
     */
    private boolean sendChunk(ResourceItem resourceItem, byte[] chunk, List<byte[]> queue, long total)  throws Exception {
        // Sending runs one chunk behind reading, so when the input ends, the chunk still held can
        // go out flagged last. offset stays 0, so the head of the queue is always taken and 0 is
        // passed as the continuation.
        int offset = 0;
        boolean abort = false;
        if (chunk != null) {

            // save CHUNK
            queue.add(chunk);

            // when size is big enough, send chunk along as packet
            if (queue.size() > 1) {
                // Example: chunk A is queued alone and nothing is sent; when chunk B arrives, A is
                // removed and sent with last=false and B waits.
                chunk = queue.get(offset);
                queue.remove(offset);
                ServerResponse response = sendPacket(resourceItem, chunk, offset, false, ErrorCodes.OPERATION_COMPLETED, total);
                if (response.getErrorCode() != ErrorCodes.OPERATION_COMPLETED) {
                    logger.warning("aborting transfer of " + resourceItem.getServerRequestUUID());
                    abort = true;
                }
            }

        } else {
            // send out remaining packets
            // Nothing queued: an empty chunk goes out as the last packet, which still ends the
            // transfer.
            if (queue.isEmpty()) {
                queue.add(new byte[0]);
            }
            for (int i = 0; i < queue.size(); i++) {
                // Data calls leave at most one chunk queued, so this flush normally sends that
                // single chunk with last=true.
                chunk = queue.get(offset);
                // This removes the tail while sending the head; with the single queued entry these
                // are the same chunk.
                queue.remove(queue.size() - 1);
                // The last flag turns true once the queue is empty after removal.
                ServerResponse response = sendPacket(resourceItem, chunk, offset, queue.size() > 0 ? false : true, ErrorCodes.OPERATION_COMPLETED, total);
                if (response.getErrorCode() != ErrorCodes.OPERATION_COMPLETED) {
                    logger.warning("aborting transfer of " + resourceItem.getServerRequestUUID());
                    abort = true;
                    break;
                }
            }
        }
        // True tells the caller to stop reading; after an abort no last packet is sent.
        return abort;
    }

    /**
     * send session data in packets
     *
     * @param session - active session
     * @param resourceItem - resource item request info
     * @throws Exception
     */
    private void sendDataSession(IDataSession session, ResourceItem resourceItem) throws ResourceException, IOException, Exception {
        byte[] chunk = null;
        boolean abort = false;
        List<byte[]> queue = new ArrayList<byte[]>();        
        // total starts as the session size and may shrink to the requested end byte below.
        long total = session.getSize();
        long remaining = 0;
        int packetNumber = 0;
        // Used only in log messages; 40000 bytes gives 40000 / 32768 + 1 = 2, and an empty session
        // gives 0.
        long packetCount = (0==total ? 0 : (total / CHUNK_SIZE) + 1);
        // The size is recorded before the first packet so progress percentages have a denominator.
        resourceItem.setSize(total);
        
        // adjust total to match end byte
        if (resourceItem.getToByte() > 0 && resourceItem.getToByte() + 1 < total) {
            total = resourceItem.getToByte() + 1;
        }
        do {
        	// Trace for total 40000: pass 1 reads 32768 and queues it; pass 2 reads 7232, queues
        	// it and sends the first chunk; pass 3 finds remaining 40000 >= total and flushes 7232
        	// as last. For total 0, the first pass flushes an empty last packet.
        	if (total >= 0 && remaining >= total) {
        		chunk = null;
        	} else {
                //.. set chunk size as manageable sized buffer
                logger.info("sending resource packet " + ++packetNumber + " of " + packetCount + " (size:" + total + ")");
                int readAmount = CHUNK_SIZE;
                // The final read is shortened so reading never passes total; in the trace above,
                // 40000 - 32768 = 7232.
                if (remaining + readAmount > total) {
                	readAmount = (int)(total - remaining);
                }
                // A null chunk from the session is handled like reaching total: this pass flushes
                // the queue and the loop ends.
                chunk = session.getNextChunk(readAmount);
                if (chunk != null) {
                	remaining += chunk.length;
                }
        	}
            logger.info("adding packet " + packetNumber + " of " + packetCount + "; "+
            			"size=" + total + ", sessionSize=" + session.getSize() +
            			", chunkLen=" + (chunk != null ? chunk.length : -1) + ", " +
            			"md5=" + (chunk != null ? DigestUtil.md5Hex(chunk) : "null"));
            // Every packet reports session.getSize() as its total, not the range-adjusted total
            // used for reading.
            abort = sendChunk(resourceItem, chunk, queue, session.getSize());
        } while (chunk != null && !abort);      
        
        // The item's size becomes the number of bytes actually read from the session.
        resourceItem.setSize(remaining);
        logger.info("finished sending resource: " + resourceItem.getResID());
        if (debugDialog != null) {
            debugDialog.updateResourceItemStatus(resourceItem, "done");
        }
    }

    /**
     * send out raw data as multiple packets
     */
    private void sendText(String spec, ResourceItem resourceItem) throws ResourceException, IOException, Exception {
        byte[] buffer = null;
        boolean abort = false;
        List<byte[]> queue = new ArrayList<byte[]>();
        // The JSON text is sent as UTF-8, and its byte length becomes both the item size and every
        // packet's total.
        byte[] data = spec.getBytes("utf8");
        if (data == null) return;
        resourceItem.setSize(new Integer(data.length).longValue());

        // read chunks and send out packets of data
        ByteArrayInputStream dis = new ByteArrayInputStream(data);
        int amountRead = 0;
        do {            
            // A fresh buffer is needed on every pass because a full buffer is queued by reference
            // in queue. Reusing one array would overwrite the chunk still waiting to be sent.
            buffer = new byte[CHUNK_SIZE];
            // read returns -1 once the text is used up; an empty text gives -1 on the first read,
            // so only the flush runs and sends an empty last packet.
            amountRead = dis.read(buffer);
            byte[] chunk = null;
            if (amountRead >= 0) {                
                // A full buffer is queued as is; a shorter read is copied into an array of exactly
                // amountRead bytes so the packet carries no unused tail.
                if (amountRead == buffer.length) {
                    chunk = buffer;
                } else {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bos.write(buffer, 0, amountRead);
                    chunk = bos.toByteArray();
                }
            }
            // The -1 read yields a null chunk, which makes sendChunk flush the held chunk as last,
            // after which the loop ends.
            abort = sendChunk(resourceItem, chunk, queue, data.length);
        } while (amountRead >= 0 && !abort);

        logger.info("finished sending node info: " + resourceItem.getResID());
        if (debugDialog != null) {
            debugDialog.updateResourceItemStatus(resourceItem, "done");
        }
    }

    public boolean isInteger(String s) {
        boolean isValidInteger = false;
        try {
            // A null or non-numeric string throws NumberFormatException, which is caught, so the
            // method returns false.
            Integer.parseInt(s);
            // s is a valid integer
            isValidInteger = true;
        } catch (Exception ex) {
            // s is not an integer
        }
        return isValidInteger;
    }

    public boolean isFloat(String s) {
        boolean isValidFloat = false;
        try {
            // Accepts every form Float.parseFloat accepts, such as "1e3", "NaN" and "Infinity";
            // null throws NullPointerException, which is also caught.
            Float.parseFloat(s);
            // s is a valid float
            isValidFloat = true;
        } catch (Exception ex) {
            // s is not an float
        }
        return isValidFloat;
    }

    /**
     * parses the key=value pairs that we use to transform a request into a map;
     * pairs are separated by line breaks, tabs, semicolons or commas.
     * quoted values stay strings, numbers become Integer or Float.
     * example: "image.height=123;image.width=456"
     * @param params - param string
     */
    private Map<String, Object> parseProperties(String params) {
    	// A null string yields null rather than an empty map, so a download without transform
    	// settings passes null properties to its DataRequest.
    	if (params == null) return null;    	
        Map<String,Object> props = new HashMap<String, Object>();
        if (null == params)
            return props;
        // Example: "a=1\r\nb=2" splits into "a=1", "" and "b=2"; the empty piece is skipped by the
        // length check below.
        String[] pairs = params.split("[\n\r\t;,]");
        if (pairs == null && pairs.length > 0) return props;
        for (int i = 0; i < pairs.length; i++) {
            String[] kvPair = pairs[i].split("[=]");
            // Only pieces with exactly one '=' are kept: "a=b=c" is skipped, and so is "a=",
            // because split drops the trailing empty value and leaves one element.
            if (kvPair == null || kvPair.length != 2) continue;
            String key = kvPair[0].trim();
            String val = kvPair[1].trim();
            Object v = val;
            // A value starting with a single quote loses every single quote and stays a String, so
            // "'123'" becomes the text "123", not a number.
            if (v.toString().startsWith("'")) {
                v = v.toString().replaceAll("'", "");
            } else if (isInteger(val)) {
                v = new Integer(val);
            } else if (isFloat(val)) {
                v = new Float(val);
            }
            if (v == null) v = val;
            // A later pair with the same key replaces the earlier one.
            props.put(key, v);
        }        
        return props;
    }

    /**
     * local test - should put in unit test
     */
    public void test() {
        
        // Each case must give exactly two entries; together they cover semicolons, line breaks in
        // both orders, spaces around '=' and runs of separators that create empty pieces.
        String params = "image.height=123;image.width=456";
        Map<String, Object> props = parseProperties(params);
        if (props.size() != 2 )
            throw new RuntimeException("wrong size");
        
        params = "image.height = 123\nimage.width = 456";
        props = parseProperties(params);
        if (props.size() != 2 )
            throw new RuntimeException("wrong size");
        
        params = "image.height = 123\n\rimage.width = 456";
        props = parseProperties(params);
        if (props.size() != 2 )
            throw new RuntimeException("wrong size");
        
        params = "image.height = 123\r\nimage.width = 456";
        props = parseProperties(params);
        if (props.size() != 2 )
            throw new RuntimeException("wrong size");
        
        params = "\n;;;image.height = 123;\nimage.width = 456";
        props = parseProperties(params);
        if (props.size() != 2 )
            throw new RuntimeException("wrong size");
    }

    public static void main(String[] args) {
        // Runs the parser test on a field-less instance; a failing case throws RuntimeException.
        ResourceProvider rq = new ResourceProvider();
        rq.test();
    }

    /**
     * handle each resource item request. will dispatch appropriately. should be
     * thread safe
     *
     * @param resourceItem
     */
    private void handleRequest(ResourceItem resourceItem) {
        // Checks run in a fixed order: item, resource manager, zone permission for the requestor,
        // zone service, then node. Each failure sends one error packet and returns before any data
        // is sent.
        try {

            if (resourceItem == null) {
                logger.warning("null resource item");
                reportError(resourceItem, ErrorCodes.RES_NOT_FOUND, "null resource item");
                return;
            }
            
            ResourceManager resMgr = redirect.getResourceManager();
            if (resMgr == null) {
            	logger.warning("null resource manager");
            	reportError(resourceItem, ErrorCodes.RES_NOT_FOUND, "null resource manager");
            	if (debugDialog != null) {
            		debugDialog.updateResourceItemStatus(resourceItem, "null resource manager");
            	}
            	return;
            }
            // Permission is decided by the ResourceManager from the requestor's uid and the zone
            // id, before the zone service is looked up.
            if (!resMgr.isZoneAccessible(resourceItem.getRequestorUID(), resourceItem.getZoneID())) {
            	logger.warning("unpermitted zone resource request: " + resourceItem.toString());
            	reportError(resourceItem, ErrorCodes.ACCESS_DENIED, "permission denied");
            	if (debugDialog != null) {
            		debugDialog.updateResourceItemStatus(resourceItem, "permission denied");
            	}
            	return;
            }

            IService zoneService = getZoneService(resourceItem.getZoneID());
            if (zoneService == null) {
            	reportError(resourceItem, ErrorCodes.RES_ZONE_NOT_FOUND, "zone not found:"
            			+ resourceItem.getZoneID());
            	if (debugDialog != null) {
            		debugDialog.updateResourceItemStatus(resourceItem, "zone not found");
            	}
            	return;
            }

            INode node = findNode(zoneService, resourceItem.getResID());
            if (node == null) {
                reportError(resourceItem, ErrorCodes.RES_NOT_FOUND, "resource '" + resourceItem.getResID()
                        + "' of zone " + resourceItem.getZoneID() + " not found");
                if (debugDialog != null) {
                    debugDialog.updateResourceItemStatus(resourceItem, "res not found");
                }
                return;
            }

            // A request that is not a download gets a JSON description of the node instead of its
            // bytes.
            if (!resourceItem.isDownload()) {

                // transfer node info
                logger.info("sending node info for : '" + resourceItem.getResID() + "'");
                NodeTo nodeTo = buildNodeTo(node, resourceItem.isRecurseProperties(), resourceItem.getResPropsFilter());
                if (nodeTo == null) {
                    String err = "resource '" + resourceItem.getResID() + "' of zone " + resourceItem.getZoneID() + " excepted creating node transfer object";
                    logger.warning(err);
                    reportError(resourceItem, ErrorCodes.RES_GENERAL, err);
                    if (debugDialog != null) {
                        debugDialog.updateResourceItemStatus(resourceItem, "error w/t.o.");
                    }
                    return;
                }

                // serialize data and send to client as packets
                JsonEncoder writer = new JsonEncoder(false, "");
                String strjson = writer.encode(nodeTo);
                
                // The JSON text is sent in chunks like raw data, so a large description can span
                // several packets.
                sendText(strjson, resourceItem);                

            } else {

                // transfer raw resource data
                logger.info("sending resource for download : " + resourceItem.getResID());
                // Example: "image.width=100" becomes a map from "image.width" to Integer 100,
                // handed to the node together with the requested mime type.
                Map transformProps = parseProperties(resourceItem.getResTransformProps());
                DataRequest dq[] = new DataRequest[1];
                dq[0] = new DataRequest(resourceItem.getMimeType(), transformProps);
                // if partial content requested, create partial data session
                if (resourceItem.getToByte() < 0) {
                    IDataSession session = node.getDataSession(dq);
                    sendDataSession(session, resourceItem);
                } else {
                    logger.info("received partial content request from " + resourceItem.getFromByte() + " to " + resourceItem.getToByte());
                    IDataSession session = node.getDataSession(dq);
                    // The range is inclusive: fromByte 100 and toByte 199 give a 100-byte segment
                    // starting at byte 100.
                    int len = resourceItem.getToByte() - resourceItem.getFromByte() + 1;
                    IDataSession session2 = session.getDataSessionSegment(resourceItem.getFromByte(), len);
                    sendDataSession(session2, resourceItem);
                }
            }


        } catch (Exception e) {
            // Any exception from the steps above becomes a RES_GENERAL error packet; if sending
            // that fails too, it is only logged and the task ends.
            try {
                e.printStackTrace();
                reportError(resourceItem, ErrorCodes.RES_GENERAL, "general resource provision exception in zone " + resourceItem.getZoneID());
            } catch (Exception e2) {
                logger.warning("exception sending resource error: " + e2.getMessage());
            }
        }
    }
}
