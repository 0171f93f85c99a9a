/*
 * Maps long keys to values with every put returning a new tree that shares untouched subtrees with
 * the old one. Because keys are relative, get and put subtract the current node's key while
 * descending. Example: a root stored as 10 with a left child stored as -4 holds key 6; get(6) goes
 * left with 6-10=-4 and matches there. EMPTY, of size 0, serves as every leaf.
 */
package app.support;

// Persistent weight-balanced tree; each node stores its key relative to its parent's key.
final class LongTreeMap<V> {

    static final LongTreeMap<Object> EMPTY = new LongTreeMap<>();

    /**
     * Number of nodes in this subtree; 0 marks the empty sentinel.
     */
    private final int size;
    private final long key;
    private final V value;
    private final LongTreeMap<V> left;
    private final LongTreeMap<V> right;

    private LongTreeMap() {
        this.size = 0;
        this.key = 0;
        this.value = null;
        this.left = null;
        this.right = null;
    }

    private LongTreeMap(long key, V value, LongTreeMap<V> left, LongTreeMap<V> right) {
        this.key = key;
        this.value = value;
        this.left = left;
        this.right = right;
        this.size = left.size + 1 + right.size;
    }

    V get(long key) {
        if (size == 0) return null;
        long k = this.key;
        if (key < k) return left.get(key - k);
        if (key > k) return right.get(key - k);
        return value;
    }

    LongTreeMap<V> put(long key, V value) {
        // The new node uses the empty receiver for both children and stores the already-relative
        // key.
        if (size == 0) return new LongTreeMap<>(key, value, this, this);
        long k = this.key;
        if (key < k) {
            LongTreeMap<V> newLeft = this.left.put(key - k, value);
            return rebuild(newLeft, this.right);
        } else if (key > k) {
            LongTreeMap<V> newRight = this.right.put(key - k, value);
            return rebuild(this.left, newRight);
        } else if (value != this.value) {
            return new LongTreeMap<>(key, value, this.left, this.right);
        } else {
            return this;
        }
    }

    private LongTreeMap<V> rebuild(LongTreeMap<V> newLeft, LongTreeMap<V> newRight) {
        // Rebalancing runs only when a child actually changed.
        if (newLeft != this.left || newRight != this.right) {
            return balance(this.key, this.value, newLeft, newRight);
        } else {
            return this;
        }
    }

    /**
     * Re-parents a subtree by giving it a new relative key. Empty trees stay shared and keep key
     * 0.
     */
    private LongTreeMap<V> withKey(long newKey) {
        if (this.size == 0 || newKey == this.key) {
            return this;
        } else {
            return new LongTreeMap<>(newKey, value, left, right);
        }
    }

    private static <V> LongTreeMap<V> balance(long key, V val, LongTreeMap<V> left, LongTreeMap<V> right) {
        int leftSize = left.size;
        int rightSize = right.size;
        // Rotation needs more than one child node in total and one side at least five times the
        // other. For example, 5 against 1 rotates, and any side of 2 or more against an empty side
        // rotates.
        if (leftSize + rightSize > 1) {
            if (leftSize >= rightSize * 5) {
                LongTreeMap<V> leftLeft = left.left;
                LongTreeMap<V> leftRight = left.right;
                // A single rotation is used when the inner grandchild is smaller than twice the
                // outer one; otherwise a double rotation lifts the inner grandchild.
                if (leftRight.size < leftLeft.size * 2) {
                    long leftKey = left.key;
                    // Example: key 10, left 6 stored as -4, left-right 8 stored as +2. The new
                    // root is stored as 6, the old root as 4, and left-right as 2+(-4)=-2 relative
                    // to 10, which is still 8.
                    return new LongTreeMap<>(
                            leftKey + key, left.value, leftLeft, new LongTreeMap<>(
                            -leftKey, val, leftRight.withKey(leftRight.key + leftKey), right));
                } else {
                    LongTreeMap<V> leftRightLeft = leftRight.left;
                    LongTreeMap<V> leftRightRight = leftRight.right;
                    long leftRightKey = leftRight.key;
                    // The left-right node becomes the root. Its children move under the two old
                    // nodes, and each key is shifted by the offsets it crosses.
                    return new LongTreeMap<>(left.key + leftRightKey + key, leftRight.value,

                            new LongTreeMap<>(-leftRightKey, left.value, leftLeft,
                                    leftRightLeft.withKey(leftRightLeft.key + leftRightKey)),

                            new LongTreeMap<>(-left.key - leftRight.key, val,
                                    leftRightRight.withKey(leftRightRight.key + leftRight.key + left.key), right));
                }
            } else if (rightSize >= leftSize * 5) {
                LongTreeMap<V> rightLeft = right.left;
                LongTreeMap<V> rightRight = right.right;
                if (rightLeft.size < rightRight.size * 2) {
                    long rightKey = right.key;
                    // Mirror of the left single rotation: the right child rises, and rightLeft
                    // moves under the old root with offset rightLeft.key + rightKey.
                    return new LongTreeMap<>(
                            rightKey + key, right.value, new LongTreeMap<>(
                            -rightKey, val, left, rightLeft.withKey(rightLeft.key + rightKey)), rightRight);
                } else {
                    LongTreeMap<V> rightLeftLeft = rightLeft.left;
                    LongTreeMap<V> rightLeftRight = rightLeft.right;
                    long rightLeftKey = rightLeft.key;
                    long rightKey = right.key;
                    // Mirror of the double rotation, with the right-left grandchild becoming the
                    // root.
                    return new LongTreeMap<>(rightLeftKey + rightKey + key, rightLeft.value,

                            new LongTreeMap<>(-rightKey - rightLeftKey, val, left,
                                    rightLeftLeft.withKey(rightLeftLeft.key + rightLeftKey + rightKey)),

                            new LongTreeMap<>(-rightLeftKey, right.value,
                                    rightLeftRight.withKey(rightLeftRight.key + rightLeftKey), rightRight));
                }
            }
        }
        // Within the size ratio, a plain node is built with no rotation.
        return new LongTreeMap<>(key, val, left, right);
    }
}
