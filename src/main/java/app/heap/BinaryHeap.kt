/*
 * Array-backed min-heap of HeapNode items ordered by compareTo. Each node stores its own slot
 * index, so it can be removed from any position. The size lives in a volatile field changed only
 * through sizeUpdater. The array starts with 4 slots and doubles when full, and every swap
 * rewrites both nodes' indexes.
 */
package app.heap

import scheduling.HeapNode
import scheduling.HeapOwner
import java.util.Arrays
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

open class BinaryHeap {
    @JvmField var items: Array<HeapNode?>? = null

    // Looked up by name through sizeUpdater
    @Volatile private var `_size$volatile` = 0

    fun add(node: HeapNode) {
        node.setHeap(this as HeapOwner)
        var items = items
        val updater = sizeUpdater
        if (items == null) {
            items = arrayOfNulls<HeapNode>(4)
            this.items = items
        } else if (updater.get(this) >= items.size) {
            // Growth example: adding a fifth node to a full 4-slot array copies it into 8 slots.
            items = Arrays.copyOf(items, updater.get(this) * 2)
            this.items = items
        }
        // The node goes into the slot at the old size, gets that index, and sifts up from there.
        items[updater.getAndIncrement(this)] = node
        node.index = updater.get(this) - 1
        siftUp(updater.get(this) - 1)
    }

    fun removeAt(index: Int): HeapNode {
        var index = index
        val a = items!!
        val updater = sizeUpdater
        // The last node fills the hole. With size 5 and index 1, size drops to 4 and slots 1 and 4
        // swap. The moved node then sifts up if it is smaller than its parent, otherwise down.
        updater.decrementAndGet(this)
        if (index < updater.get(this)) {
            swap(index, updater.get(this))
            var startIndex = (index - 1) / 2
            if (index > 0 && compareValues(a[index]!!, a[startIndex]!!) < 0) {
                swap(index, startIndex)
                siftUp(startIndex)
            } else {
                while (true) {
                    startIndex = 2 * index + 1
                    if (startIndex >= updater.get(this)) {
                        break
                    }
                    val a: Array<HeapNode?> = items!!
                    // min picks the smaller child, and takes the left child on a tie or when there
                    // is no right child.
                    var min = 2 * index + 2
                    if (min < updater.get(this)) {
                        val right: HeapNode = a[min]!!
                        if (right.compareTo(a[startIndex]!!) >= 0) {
                            min = startIndex
                        }
                    } else {
                        min = startIndex
                    }
                    if (a[index]!!.compareTo(a[min]!!) <= 0) {
                        break
                    }
                    swap(index, min)
                    index = min
                }
            }
        }
        // The removed node now sits at slot size; when index was already the last slot no swap
        // happened. The node is detached, its index set to -1, and the slot nulled.
        return a[sizeUpdater.get(this)]!!.apply {
            setHeap(null)
            this.index = -1
            a[sizeUpdater.get(this@BinaryHeap)] = null
        }
    }

    fun siftUp(i: Int) {
        var i = i
        while (i > 0) {
            val a = items!!
            val j: Int = (i - 1) / 2
            if (a[j]!!.compareTo(a[i]!!) <= 0) return
            swap(i, j)
            i = j
        }
    }

    fun swap(i: Int, j: Int) {
        val a = items!!
        val node: HeapNode = a[j]!!
        val node2: HeapNode = a[i]!!
        a[i] = node
        a[j] = node2
        node.index = i
        node2.index = j
    }

    companion object {
        @JvmField val sizeUpdater: AtomicIntegerFieldUpdater<BinaryHeap> =
            AtomicIntegerFieldUpdater.newUpdater(BinaryHeap::class.java, "_size\$volatile")
    }
}
