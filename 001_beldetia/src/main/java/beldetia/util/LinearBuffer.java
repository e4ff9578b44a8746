package beldetia.util;

/**
 * A fixed number of slots filled by several producer threads and drained by one consumer in the
 * order the slots were taken. A producer takes a slot with {@link #getSlot()} (null when all
 * slots are taken) and fills it later with {@link Slot#setData(Object)}; the consumer gets the
 * data of the oldest slot with {@link #getNextObject()} once that slot is filled. The two lock
 * objects are for the callers' waiting and notifying: producers wait on {@link #slotLock} for a
 * free slot, the consumer waits on {@link #readerLock} for data.
 */
public class LinearBuffer {

    /**
     * One place in the buffer.
     */
    public class Slot {
        private Object data;
        private boolean filled;

        /**
         * Fills the slot. The data should not be null.
         */
        public void setData(Object o) {
            synchronized (LinearBuffer.this) {
                data = o;
                filled = true;
            }
        }
    }

    /** Lock for producers waiting for a free slot. */
    public final Object slotLock = new Object();

    /** Lock for the consumer waiting for data. */
    public final Object readerLock = new Object();

    private final Slot[] slots;
    private int head;
    private int taken;

    /**
     * Creates a buffer of the given number of slots.
     */
    public LinearBuffer(int size) {
        slots = new Slot[Math.max(size, 1)];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot();
        }
    }

    /**
     * Takes the next free slot.
     *
     * @return the slot, or null if every slot is taken
     */
    public synchronized Slot getSlot() {
        if (taken == slots.length) {
            return null;
        }
        Slot s = slots[(head + taken) % slots.length];
        s.data = null;
        s.filled = false;
        taken++;
        return s;
    }

    /**
     * Returns the data of the oldest taken slot and frees that slot.
     *
     * @return the data, or null if no slot is taken or the oldest one is not filled yet
     */
    public synchronized Object getNextObject() {
        if (taken == 0) {
            return null;
        }
        Slot s = slots[head];
        if (!s.filled) {
            return null;
        }
        Object o = s.data;
        s.data = null;
        s.filled = false;
        head = (head + 1) % slots.length;
        taken--;
        return o;
    }
}
