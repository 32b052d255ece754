/*
 * Wraps one RMS record store that the constructor opens, or creates if missing, and this class
 * never closes. read, write and append report a failure by printing the stack trace and returning
 * no bytes or -1, instead of throwing.
 */
package com.telvivel.screen;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Numbered records in a record store that stays open. A new store numbers its appends from 1.
 */
public class SaveStore {

    private RecordStore store;

    public SaveStore(String name) {
        try {
            // If opening fails, store stays null and every later call throws NullPointerException.
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the store; a store that does not exist is no error.
     */
    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * The record's bytes, or no bytes when it cannot be read.
     */
    public byte[] read(int id) {
        try {
            byte[] data = store.getRecord(id);
            // getRecord gives null for a record that holds no data, so callers always get an
            // array.
            return data == null ? new byte[0] : data;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public void write(int id, byte[] data, int offset, int length) {
        try {
            // Replaces the whole record with length bytes from offset. An id that does not exist
            // throws InvalidRecordIDException, which is caught here.
            store.setRecord(id, data, offset, length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public int append(byte[] data, int offset, int length) {
        try {
            // Returns the new record's id; -1 cannot be a record id, so it marks failure.
            return store.addRecord(data, offset, length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
