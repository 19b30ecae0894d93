/*
 * Holds one approval document's fields, all as strings, as the server sends them and as the local
 * table stores them.
 */
package dh.invoice.entity;

/** One expense document under approval. */
public class ExamineList {
	public String id;
	public String title;
	public String money;
	/** "2" under approval, "3" passed, "4" rejected. */
	public String status;
	/** The uid of the approver whose turn it is; empty once the document is ended. */
	public String handle_next_uid;
}
