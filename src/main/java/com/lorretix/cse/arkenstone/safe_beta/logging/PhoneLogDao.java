/*
 * Declares storing log rows, listing unsent ones, and flagging rows sent by message UUID.
 */
package com.lorretix.cse.arkenstone.safe_beta.logging;

import java.util.List;

public interface PhoneLogDao {
    void insert(PhoneLogEntry entry);
    List<PhoneLogEntry> getUnsentForServer();
    List<PhoneLogEntry> getUnsent();
    void markSent(String messageUuid);
}
