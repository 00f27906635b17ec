/*
 * Circular byte buffer that passes bytes from a writer to a reader. readPos and writePos chase
 * each other around one array, and one slot is always left empty, so equal positions mean empty
 * and usable capacity is size - 1. read and write lock on the instance and return how many bytes
 * they actually moved, which can be fewer than asked.
 */
package com.solvifen.alaya.audio.util;

import android.util.Log;

public class RingBuffer {
    private int size;
    private byte[] buffer;
    private int readPos;
    private int writePos;

    public RingBuffer(int size){
        this.size = size;
        buffer = new byte[size];
        this.readPos = 0;
        this.writePos = 0;
    }

    /**
     * Example with size 8: readPos 2 and writePos 6 give 4 readable and 2 - 6 + 8 - 1 = 3 free;
     * readPos 5 and writePos 1 give 1 - 5 + 8 = 4 readable and 3 free. Readable plus free is
     * always size - 1.
     */
    private int computeAvailable(boolean isWrite){
        int result = 0;
        if (isWrite){
            if (writePos > readPos){
                result = readPos - writePos + size - 1;
            } else if (writePos < readPos){
                result = readPos - writePos - 1;
            }else{
                result = size - 1;
            }
        }else{

            if (writePos > readPos){
                result = writePos - readPos;
            } else if (writePos < readPos){
                result = writePos - readPos + size;
            }else{
                result = 0;
            }
        }
        return  result;
    }

    public void reset(){
        this.readPos = 0;
        this.writePos = 0;
    }

    public int getAvailableBytes(){
        return computeAvailable(false);
    }

    public int getFreeSpace(){
        return computeAvailable(true);
    }

    /**
     * The parameter size shadows the field, so wrapping checks this.size; bytes land in outBuffer
     * starting at index 0.
     */
    public synchronized int read(byte[] outBuffer, int size){
        int avail = computeAvailable(false);
        if (avail == 0){
            Log.d(RingBuffer.class.getSimpleName(), "No data");
            return 0;
        }
        if (size > avail){
            size = avail;
        }
        for (int j = 0; j < size; j++){
            outBuffer[j] = buffer[readPos++];
            if (readPos == this.size){
                readPos = 0;
            }
        }
        return size;
    }

    /**
     * Bytes beyond the free space are dropped and not counted, so the caller resubmits the rest
     * using the returned count.
     */
    public synchronized  int write(byte[] srcBuffer, int size){
        int fre = computeAvailable(true);
        if (fre == 0){
            return 0;
        }
        if (size > fre){
            size = fre;
        }
        for (int i = 0; i < size; i++){
            buffer[writePos++] = srcBuffer[i];
            if (writePos == this.size){
                writePos = 0;
            }
        }
        return size;
    }

}
