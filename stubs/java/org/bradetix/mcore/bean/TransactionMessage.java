// Stands in for the host's accepted transaction.
package org.bradetix.mcore.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.bradetix.mcore.model.Transaction;

@Data
@AllArgsConstructor
public class TransactionMessage {
	byte[] key;
	Transaction.TransactionInfo tx;
}
