package com.zalrelix.cache;

import com.zalrelix.utility.Toolbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Disk-based cache with a capped total size.
 * 
 */
public final class CacheManager {

    /** Cache version. */
    public static final int VERSION = 103;

    /** Max number of asset files per directory. */
    protected static final int MAX_PER_DIR = 100;

    /** Max number of asset directories. */
    protected static final int MAX_DIRS = 2000;
    
    /** Expiry value for assets kept until evicted or idle for too long. */
    public static final int NO_EXPIRY = -1;
    
    /** Param for a temporary entry wiped across sessions. */
    public static final int SESSION_EXPIRY = 0;
        
    /** Index file. */
    private File file;
    
    /** Base path for file reading and writing. */
    private String baseDir;

    /** Max disk footprint in bytes. */
    private long sizeLimit;
    
    /** Current disk footprint of non-session entries. */
    private long currentSize = 0;
    
    /** Disk footprint of session entries. */
    private long sessionSize = 0;

    
    /** Upper bound on asset lifetime in ms; also the idle limit for assets without expiry. */
    protected long maxLifetime = 0L;

    /** Dump and error message verbosity. */
    private boolean verbose = false;

    /** Assets by key. */
    private Hashtable<String, Asset> assets = new Hashtable<String, Asset>();

    /** No of entries in each dir. */
    private int[] dirCounts = new int[MAX_DIRS];


    /**
     * Creates caching manager.
     * @param file the file to store cache index in.
     * @param sizeLimit total byte limit for cache.
     * @param maxLifetime upper bound on asset lifetime in ms; also the idle limit for assets without expiry.
     * @param verbose extra messages.
     */
    public CacheManager(File file, long sizeLimit, long maxLifetime, boolean verbose) {
        this.file = file;
        this.baseDir = (file.getParent() + "/").replace('\\','/');
        this.sizeLimit = sizeLimit;
        this.maxLifetime = maxLifetime;
        this.verbose = verbose;

        try {
            file.getParentFile().mkdirs(); // just to make sure dir exists
        } catch (Exception e){}

        new InitThread();
    }

    public synchronized void purge() {
        System.getSecurityManager().checkPermission(new CachePermission("cache purge"));
        assets.clear();
        currentSize = 0;
        sessionSize = 0;
        for (int i=0; i<dirCounts.length; i++) dirCounts[i] = 0;
        ArrayList<String> fileList = new ArrayList<String>();
        collectFiles(fileList, file.getParentFile().listFiles(), true);
        for (int i=0; i<fileList.size(); i++) {
            new File(fileList.get(i)).delete();
        }
        commitIndex(false);
    }

    /**
     * Loads the index file, removes files on disk not owned by any asset
     * and purges the whole cache if the index version differs.
     * Also removes expired items from disk.
     */
    private synchronized void initialize(InitThread t) {
        t.signal();
        boolean purgeAll = false;
        for (int i=0; i<dirCounts.length; i++) dirCounts[i] = 0;

        if (verbose) System.out.println("Cache version ("+VERSION+") initializing: "+file.getAbsolutePath());

        //check for 'unofficial' assets on disk
        BufferedReader reader = null;
        try {
            ArrayList<String> fileNames = new ArrayList<String>(); //add all filenames
            collectFiles(fileNames, file.getParentFile().listFiles(), false);
            reader = new BufferedReader(new FileReader(file));
            int version = 0;
            String line = reader.readLine();
            if (line != null) {
                try {version = Integer.parseInt(line);} catch (Exception e){}
            }
            purgeAll = (version != VERSION);

            while (!purgeAll) {
                line = reader.readLine();
                if (line == null) break;
                Asset asset = parseEntry(line);
                if (asset != null) {//remove any existing parsed asset filenames by Asset
                    try {
                        fileNames.remove(assetPath(asset.getDirIndex(), asset.getFileName()));
                    } catch (Exception e){}
                }
            }
            reader.close();

            for (int i=0; i<fileNames.size(); i++) { //remove everything else
                try {
                    if (verbose) System.err.println("Removing unowned cache asset: "+fileNames.get(i));
                    new File(fileNames.get(i)).delete();
                } catch (Exception e) {}
            }
        } catch (Exception e) {
        } finally {
            try { if (reader != null) reader.close(); } catch (IOException e) {}
        }
        
        if (purgeAll) deleteRecursively(file.getParentFile().listFiles());
        if (verbose) {
            if (purgeAll) System.out.println("Cache version has changed: cache purged");
            else System.out.println("Cache contains: "+ assets.size() + " item(s) : "+ currentSize/1024+" KB");
        }
    }

    private void collectFiles(ArrayList<String> fileNames, File[] files, boolean andDirs) {
        try {
            for (int i=0; i<files.length; i++) {
                try {
                    if (files[i].isDirectory()) {
                        collectFiles(fileNames, files[i].listFiles(), andDirs);
                        if (andDirs) fileNames.add(files[i].getAbsolutePath().replace('\\', '/'));
                    } else {
                        if (!files[i].getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath())) {
                            fileNames.add(files[i].getAbsolutePath().replace('\\', '/'));
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        } catch (Exception e){}
    }

    public synchronized void close() {
        System.getSecurityManager().checkPermission(new CachePermission("cache close"));
        commitIndex(true);
    }

    private synchronized void commitIndex(boolean cleanup) {
        if (verbose) System.out.println("Cache commit started");
        StringBuffer buffer = new StringBuffer();
        //write index file for next startup
        try {
            buffer.append(Integer.toString(VERSION)+"\n");
            for (Enumeration keys = assets.keys(); keys.hasMoreElements(); ) {
                String key = (String)keys.nextElement();
                Asset asset = assets.get(key);
                if (cleanup && asset.isExpired()) { //takes lastAccess also into account
                    if (verbose) System.out.println("Cache expire asset removal: "+key);
                    asset.deleteFile();
                } else {
                    buffer.append(encodeKey(key)+","
                        +asset.getFileName()+","
                        +asset.getExpiry()+","
                        +asset.getHits()+","
                        +asset.getLastAccess()+","
                        +asset.getDirIndex()+"\n");
                }
            }
            file.delete();
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(buffer.toString());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (verbose) System.out.println("Cache commit finalized");
    }

    private void deleteRecursively(File[] files) {
        try {
            for (int i=0; i<files.length; i++) {
                try {
                    if (files[i].isDirectory()) deleteRecursively(files[i].listFiles());
                    files[i].delete();
                } catch (Exception e){}
            }
        } catch (Exception e){}
    }

    public synchronized boolean assetExists(String key){ return assets.containsKey(key); }

    /**
     * Sets an asset's ttl.
     * @param expiry lifetime: -1 none/lru, 0 session, ttl+currentTime.
     */
    public synchronized void setAssetExpiry(String key, long expiry) {
        System.getSecurityManager().checkPermission(new CachePermission("cache setAssetExpiry"));
        expiry = computeExpiry(expiry);
        Asset asset = assets.get(key);
        if (asset != null) asset.setExpiry(expiry);
    }

    /**
     * Adds an asset to disk. No partial assets.
     * @param expiry lifetime: -1 none/lru, 0 session, ttl+currentTime.
     * @param secret optional storage encryption key.
     */
    public synchronized boolean putAsset(String key, byte[] data, long expiry, String secret) {
        System.getSecurityManager().checkPermission(new CachePermission("cache putAsset"));

        expiry = computeExpiry(expiry);
        Asset asset = assets.get(key);
        if (asset != null) removeAsset(key);
        int dirIndex = findFreeDir();
        asset = new Asset(this, key, newFileName(dirIndex), expiry, dirIndex);
        assets.put(key, asset); //add before write
        dirCounts[dirIndex]++;

        if (secret != null) data = Toolbox.encryptData(data, deriveKey(secret));

        if (asset.writeData(data)) {
            if (asset.isSession()) sessionSize+=asset.getSize();
            else currentSize+=asset.getSize();
            if (verbose) System.out.println("Cache asset added: "+key+" "+asset.getSize()+" bytes");
            if (verbose) System.out.println("Cache size: "+currentSize);
            if (verbose) System.out.println("Session cache size: "+sessionSize);
            if (!asset.isSession()) evict(asset);
            commitIndex(false);
            return true;
        }
        assets.remove(key);
        dirCounts[dirIndex]--;
        asset.deleteFile();
        return false;
    }

    public boolean putAsset(String key, byte[] data, long expiry){ return putAsset(key, data, expiry, null); }

    public boolean putAsset(String key, byte[] data){ return putAsset(key, data, SESSION_EXPIRY, null); }


    /**
     * Gets content file for direct read and write.
     * @param expiry if asset is null, creates an empty one under same name if create is true.
     */
    public synchronized File resolveAsset(String key, boolean create, long expiry) {
        System.getSecurityManager().checkPermission(new CachePermission("cache resolveAsset"));
        Asset asset = assets.get(key);
        if (asset == null && create && putAsset(key, new byte[0], expiry)) {
            asset = assets.get(key);
        }
        if (asset != null) return new File(assetPath(asset.getDirIndex(), asset.getFileName()));
        else return null;
    }

    /*** Gets content file or null. */
    public synchronized File resolveAsset(String key){ return resolveAsset(key, false, 0L); }

    /**
     * Gets bytes from disk. Null if not found, expired or unreadable.
     * @param secret optional storage encryption key.
     */
    public synchronized byte[] getAsset(String key, String secret) {
        System.getSecurityManager().checkPermission(new CachePermission("cache getAsset"));
        Asset asset = assets.get(key);
        if (asset != null) {
            if (!asset.isSession() && asset.isExpired()) return null;
            byte[] data = asset.readData();
            if (secret != null) data = Toolbox.decryptData(data, deriveKey(secret));
            return data;
        } else {
            return null;
        }
    }

    public byte[] getAsset(String key){ return getAsset(key, null); }


    public synchronized void removeAsset(String key) {
        System.getSecurityManager().checkPermission(new CachePermission("cache removeAsset"));
        Asset asset = assets.get(key);
        if (asset != null) {
            if (asset.isSession()) sessionSize -= asset.getSize();
            else currentSize -= asset.getSize();
            if (verbose) System.out.println("Cache asset removed: "+key+" "+asset.getSize()+" bytes");
            if (verbose) System.out.println("Cache size: "+currentSize);
            if (verbose) System.out.println("Session cache size: "+sessionSize);
            dirCounts[asset.getDirIndex()]--;
            asset.deleteFile();
            assets.remove(key);
            commitIndex(false);
        }
    }


    /***** Utils ************************************************************************************************/

    protected String assetPath(int dirIndex, String fileName) {
        return baseDir+dirIndex+"/"+fileName;
    }

    protected boolean isVerbose(){return verbose;}


    private String encodeKey(String s) {
        return s.replaceAll(",", "%2C");
    }

    private String decodeKey(String s) {
        return s.replaceAll("%2C", ",");
    }


    private long computeExpiry(long expiry) {
        if (expiry > 0) expiry += System.currentTimeMillis();
        return Math.min(expiry, maxLifetime+System.currentTimeMillis());
    }


    private byte[] deriveKey(String s) {
        while (s.length() > 0 && s.length() < 24) {
            s += s;
        }
        byte[] sb = s.getBytes();
        byte[] key = new byte[24];
        System.arraycopy(sb, 0, key, 0, Math.min(sb.length, 24)); //key is the first 24 bytes
        return key;
    }

    /** Finds a free dir index based on file count, dirs are flat. */
    private int findFreeDir() {
        for (int i=0; i<MAX_DIRS; i++) {
            if (dirCounts[i] < MAX_PER_DIR) {
                File dir = new File(baseDir+i);
                try { dir.mkdir(); return i; }
                catch (Exception e) {}
            }
        }
        return 0;
    }


    private String newFileName(int dirIndex) {
        Random r = new Random(System.currentTimeMillis());
        String name;
        do {
            name = Integer.toString(Math.abs(r.nextInt()));
        } while ((new File(assetPath(dirIndex, name))).exists()); //check random existence
        return name;
    }

    private Asset[] sortedAssets() {
        Asset[] assetsSorted = new Asset[assets.size()];
        int i = 0;
        for(Enumeration elements = assets.elements(); elements.hasMoreElements(); ){
            assetsSorted[i++] = (Asset)elements.nextElement();
        }
        Arrays.sort(assetsSorted);
        return assetsSorted;
    }

    
    private void evict(Asset justAdded) {
        if (currentSize <= sizeLimit) return;
        Asset[] assetsSorted = sortedAssets();
        if (assetsSorted == null) return;
        long max = sizeLimit/2; //target 50% of the limit
        for (int i=0; i<assetsSorted.length; i++) {
            if (!assetsSorted[i].isPermanent() &&
                    !assetsSorted[i].isSession() && assetsSorted[i] != justAdded) { //don't delete the asset just added
                if (verbose) System.out.println("Limit exceeded: removing "+assetsSorted[i].getKey());
                removeAsset(assetsSorted[i].getKey());
                if (currentSize<=max) return;
            }
        }
    }

    /**
     * Parses an index line into an asset. Expired assets are deleted, assets whose
     * file exists are registered, others are dropped.
     */
    private Asset parseEntry(String line) {
        StringTokenizer tokenizer = new StringTokenizer(line, ",");
        if (tokenizer.countTokens() != 6) return null;
        try {
            //field order must correspond to the index file written by commitIndex
            String key = decodeKey(tokenizer.nextToken());
            String fileName = tokenizer.nextToken();
            long expiry = Long.parseLong(tokenizer.nextToken());
            int hits = Integer.parseInt(tokenizer.nextToken());
            long lastAccess = Long.parseLong(tokenizer.nextToken());
            int dirIndex = Integer.parseInt(tokenizer.nextToken());

            Asset asset = new Asset(this, key, fileName, expiry, dirIndex);
            asset.setHits(hits);
            asset.setLastAccess(lastAccess);

            if (asset.isExpired()) {
                if (verbose) System.out.println("Cache expire asset removal: "+key);
                asset.deleteFile();
                asset = null;
            } else if (asset.existsOnDisk()) {
                currentSize += asset.getSize();
                assets.put(key, asset);
                dirCounts[dirIndex]++;
            } else {
                asset = null;
                if (verbose) System.out.println("Cache asset not found: "+key);
            }
            return asset;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /** Runs initialization on its own thread; the constructor returns once it has signalled. */
    private class InitThread extends Thread {
        private boolean ready = false;
        public InitThread(){
            synchronized(this){
                start();
                while (!ready) {
                    try {
                        wait(1000L);
                    } catch (InterruptedException e){}
                }
            }
        }

        public synchronized void signal(){ready = true; notifyAll();}

        public void run(){
            initialize(this);
        }
    }
}
