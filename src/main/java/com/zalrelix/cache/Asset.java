/*
 * Represents one cache entry, whose bytes live in a file inside a numbered directory; the owning
 * manager builds that path on each use through assetPath. Reads and writes update lastAccess,
 * which compareTo uses to sort assets oldest-access first for eviction. Expiry values NO_EXPIRY
 * and SESSION_EXPIRY switch isExpired between idle-time and absolute-time rules.
 */
package com.zalrelix.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * A cache entry: its key, file location, expiry and access statistics.
 */
public final class Asset implements Comparable {

    /** Owning cache manager. */
    private CacheManager manager = null;

    /** File name within its directory. */
    private String fileName = null;

    /** Index of the directory holding the file. */
    private int dirIndex = 0;

    /** Expiry time, or NO_EXPIRY / SESSION_EXPIRY. */
    private long expiry = 0L;
    
    /** asset accesses. */
    private int hits = 0;

    /** Required for removeAsset. */
    private String key = null;

    /** Time of the last read or write. */
    private long lastAccess = 0L;



    /**
     * Hits and lastAccess start at zero; when loading the index, the caller sets them afterwards
     * through setHits and setLastAccess.
     */
    public Asset(CacheManager cm, String key, String fileName, long expiry, int dirIndex){
        this.key = key;
        this.fileName = fileName;
        this.expiry = expiry;
        this.manager = cm;
        this.dirIndex = dirIndex;
    }


    /**
     * Returns -1, 0 or 1 by lastAccess only, so two assets accessed in the same millisecond
     * compare as equal.
     */
    public int compareTo(Object o){ //NOTE: sorts by last access ascending
        Asset that = (Asset)o;
        if (this.getLastAccess() < that.getLastAccess()) return -1;
        if (this.getLastAccess() > that.getLastAccess()) return 1;
        return 0;
    }
    
    public String toString(){
        return "Asset "+ key +" - "+ dirIndex +"/"+ fileName;
    }


    protected String getFileName(){return fileName;}

    protected String getKey(){return key;}

    protected long getExpiry(){return expiry;}

    protected void setExpiry(long expiry){this.expiry = expiry;}

    protected long getLastAccess(){return lastAccess;}

    protected void setLastAccess(long time){this.lastAccess = time;}

    protected int getHits(){return hits;}

    protected int getDirIndex(){return dirIndex;}

    protected void setHits(int hits){this.hits = hits;}

    /**
     * For a permanent asset, expiry is based on idle time: with maxLifetime 60000 and a last
     * access 70000 ms ago, it is expired. Otherwise expiry is the stored absolute time, and a
     * session asset stores 0, so it always reports expired.
     */
    protected boolean isExpired() {
        if (isPermanent()) return (System.currentTimeMillis()-getLastAccess() > manager.maxLifetime);
        else return expiry<=System.currentTimeMillis();
    }

    protected boolean isPermanent(){return (expiry == CacheManager.NO_EXPIRY);}
/**
 * True for session assets.
 */
    protected boolean isSession(){return (expiry == CacheManager.SESSION_EXPIRY);}

    /**
     * Returns 0 for a missing file, so the manager's size totals do not change for an entry
     * without a file.
     */
    protected long getSize(){
        File assetFile = new File(manager.assetPath(getDirIndex(), getFileName()));
        if (assetFile.exists()) return assetFile.length();
        else return 0L;
    }

    /**
     * @return true if the asset's file exists.
     */
    protected boolean existsOnDisk(){
        return (new File(manager.assetPath(getDirIndex(), getFileName()))).exists();
    }

    protected void deleteFile(){
        try {
            new File(manager.assetPath(getDirIndex(), getFileName())).delete();
        } catch (Exception e){}
    }


    protected boolean writeData(byte[] data) {
        if (data == null) return false;
        try {
            FileOutputStream fos = new FileOutputStream(manager.assetPath(getDirIndex(), getFileName()));
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The timestamp and hit reset happen only after the write and close succeed, so a failed
        // write leaves them unchanged.
        lastAccess = System.currentTimeMillis();
        hits = 0;
        return true;
    }

    
    protected byte[] readData() {
        try {
            File file = new File(manager.assetPath(getDirIndex(), getFileName()));
            // Sizes the buffer from the file length and fills it with a single read call.
            byte[] data = new byte[(int)file.length()];
            FileInputStream stream = new FileInputStream(file);
            int result;
            try {
                result = stream.read(data);
            } finally {
                stream.close();
            }
            lastAccess = System.currentTimeMillis();
            hits++;
            // A short read returns null, although lastAccess and hits were already updated above.
            if (result != data.length) return null;
            else return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
