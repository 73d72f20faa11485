/**
 * Node of a doubly linked list. insertAfter and unlink both rewrite the neighbours' links, so
 * those neighbours must be non-null.
 */
public class ListNode {
    public ListNode previous;
    public ListNode next;

    public final void insertAfter(ListNode node) {
        this.previous = node;
        this.next = node.next;
        this.next.previous = this;
        node.next = this;
    }

    /**
     * The node keeps its own previous and next links after removal.
     */
    public final void unlink() {
        this.previous.next = this.next;
        this.next.previous = this.previous;
    }

    public ListNode newNode() {
        return null;
    }
}
