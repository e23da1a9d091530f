/*
 * Declares what a registry store must supply: one method for each MQeRegistry call that forwards
 * to it, named with the _sp suffix. MQeRegistry.activate creates an implementation by reflection
 * and calls open_sp with the registry, whose name and parameters the session may read. The two
 * crtKey methods use the registry's own private key, not a stored entry.
 */
package com.ibm.mqe.registry;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;

/**
 * The store behind a registry: each registry call is handed on to the
 * session's _sp method.
 */
public interface MQeRegistrySession
{
    public void open_sp(MQeRegistry registry) throws MQeException;
    public void close_sp();
    public MQeFields read_sp(String entityType, String entityName) throws Exception;
    public void createEntry_sp(String entityType, String entityName, MQeFields fields) throws Exception;
    public boolean update_sp(String entityType, String entityName, MQeFields fields) throws Exception;
    public void deleteEntry_sp(String entityType, String entityName) throws Exception;
    public void rename_sp(String entityType, String oldEntityName, String newEntityName) throws Exception;
    public String[] list_sp(String entityType) throws Exception;
    public MQeFields search_sp(String entityType) throws Exception;
    public byte[] crtKeyDec_sp(byte[] data) throws MQeException;
    public byte[] crtKeySign_sp(byte[] digest) throws MQeException;

    public static final short[] version = { 2, 0, 1, 8 };
}
