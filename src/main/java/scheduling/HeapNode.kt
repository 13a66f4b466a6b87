package scheduling

/** The heap that holds a node; BinaryHeap casts itself to it when it takes a node. */
interface HeapOwner

/** A node of BinaryHeap: ordered by compareTo, knowing its heap and its slot there. */
interface HeapNode : Comparable<HeapNode> {
    var index: Int
    fun setHeap(heap: HeapOwner?)
}
