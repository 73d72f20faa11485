public class RingCursor {
  public ListNode source;
  public int count;
  public int steps;

  public RingCursor(ListNode head, int count, int steps)
  {this.source = head;
    // Make an empty ring.
    head.previous = this.source;
    head.next = this.source;

    // Fill the ring.
    for (int i = 0; i < count; i++) {
      head.newNode().insertAfter(this.source);
    }
    this.count = count;
    this.steps = steps;
  }

  /**
   * When only the head is left, steps new nodes are added first; the node after the head is then
   * unlinked and returned.
   */
  public final ListNode advance()
  {
    ListNode nextNode;
    int i;
    // Refill the ring when it is empty.
    if (this.source == this.source.next) {
      for (i = 0; i < this.steps; i++) {
        this.source.newNode().insertAfter(this.source);
      }
    }

    // Get the next element from the ring.
    nextNode = this.source.next;

    // Take it out of the list.
    nextNode.unlink();

    return nextNode;
  }
}
