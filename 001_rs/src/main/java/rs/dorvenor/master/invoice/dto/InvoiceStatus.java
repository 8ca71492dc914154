/*
 * Lists sixteen invoice states; names are mixed case, so valueOf needs exact spelling, such as
 * OverDue.
 */
package rs.dorvenor.master.invoice.dto;

public enum InvoiceStatus {
    New,
    Draft,
    Sent,
    Paid,
    Mistake,
    OverDue,
    Archived,
    Sending,
    Deleted,
    Approved,
    Rejected,
    Cancelled,
    Storno,
    Unknown,
    ReNotified,
    Seen
}
