package com.telrinia.utils.data;

/**
 * A simple (non-locking, non-thread-safe) queue implementation as an array.  The user must reasonably estimate the maximum
 * size this queue will ever hold at any point in time.
 */
public class ArrayQueue<Value> {
    private Object[] queue;
    private int front = 0;
    private int rear = 0;

    /**
     * One slot always stays empty to tell a full queue from an empty one, so at most initSize - 1
     * elements fit.
     */
    public ArrayQueue(int initSize) {
	queue = new Object[initSize];
    }

    public int size() {
	// Handles wrap-around past the array end. With length 4, front 3 and rear 1, the size is (4 -
	// 3 + 1) % 4 = 2.
	return (queue.length - front + rear) % queue.length;
    }

    public boolean isEmpty() {
	return (front == rear);
    }

    public Value peek() {
	if (front == rear)
	    return null;
	else
	    return (Value)queue[front];
    }

    public Value poll() {
	if (front == rear) 
	    return null;
	else {
	    Value v = (Value)queue[front];
	    // Clearing the slot stops the array from holding a reference to a polled element.
	    queue[front] = null;
	    front = (front + 1) % queue.length;
	    return v;
	}
    }

    public void add(Value v) {
	if ((queue.length - front + rear) % queue.length == queue.length - 1)
	    throw new RuntimeException("ArrayQueue: Attempt to add element to Full queue");
	else {
	    queue[rear] = v;
	    rear = (rear + 1) % queue.length;
	}
    }
}
