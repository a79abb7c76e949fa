/*
 * Backs a RecyclerView with a list of ItemDisplayer items that callers edit as a MutableList, and
 * each mutating call sends the matching insert, remove or change notice so the view stays in step.
 * Each item supplies a ViewType, whose ordinal is the view type number and whose layoutId picks
 * the layout to inflate, and binds itself to its row's view. The Observable-based overloads first
 * put a progress row at the target index, then swap it for the items that arrive, and later
 * emissions replace the items shown before. Their subscriptions share one CompositeDisposable,
 * which is cleared by clear() and when the given Lifecycle is destroyed.
 */
package com.selsalix.amara.ui.adapter

import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.utilities.ProgressInterface
import com.selsalix.amara.utilities.inflate
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

open class DelegateAdapter(
    private val progressColor: Int? = null,
    val lifecycle: Lifecycle? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), MutableList<ItemDisplayer>, ProgressInterface {

    /**
     * Shared progress row for show() and hide(); the Observable overloads create their own
     * ProgressDisplayer per call, so each pending load has its own row to look up.
     */
    private val progressItem = ProgressDisplayer(progressColor)

    /**
     * Holds every subscription made by addAll(index, Observable) and by both replaceOnSuccess
     * overloads.
     */
    private val disposable = CompositeDisposable()

    init {
        // Without a lifecycle no observer is registered, and the Observable-based methods throw if
        // lifecycle is null.
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onLifecycleStop() {}

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onLifecycleDestroy() {
                // Disposing here stops pending loads from editing the list after the owner is
                // destroyed.
                disposable.clear()
            }
        })
    }

    protected val items: MutableList<ItemDisplayer> = ArrayList()

    /**
     * viewType is the ordinal from getItemViewType, so indexing ViewType.values() maps it back to
     * the enum and its layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BasicViewHolder(parent.inflate(ViewType.values()[viewType].layoutId))

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].viewType.ordinal

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        items[position].bind(holder.itemView)
    }

    fun notifyItemChanged(item: ItemDisplayer) {
        notifyItemChanged(items.indexOf(item))
    }

    override val size: Int
        get() = items.size

    override fun contains(element: ItemDisplayer): Boolean = items.contains(element)

    override fun containsAll(elements: Collection<ItemDisplayer>): Boolean =
        items.containsAll(elements)

    override fun get(index: Int): ItemDisplayer = items[index]

    override fun indexOf(element: ItemDisplayer): Int = items.indexOf(element)

    override fun isEmpty(): Boolean = items.isEmpty()

    override fun iterator(): MutableIterator<ItemDisplayer> = items.iterator()

    override fun lastIndexOf(element: ItemDisplayer): Int = items.lastIndexOf(element)

    /**
     * The new item is last, so its position after the add is size - 1.
     */
    override fun add(element: ItemDisplayer): Boolean {
        val ret = items.add(element)
        notifyItemInserted(items.size - 1)
        return ret
    }

    override fun add(index: Int, element: ItemDisplayer) {
        items.add(index, element)
        notifyItemInserted(index)
    }

    override fun addAll(index: Int, elements: Collection<ItemDisplayer>): Boolean {
        val ret = items.addAll(index, elements)
        notifyItemRangeInserted(index, elements.size)
        return ret
    }

    override fun addAll(elements: Collection<ItemDisplayer>): Boolean {
        // start is the old size, read before adding: for example, 3 items plus 2 new ones give
        // notifyItemRangeInserted(3, 2).
        val start = items.lastIndex + 1
        val ret = items.addAll(elements)
        notifyItemRangeInserted(start, elements.size)
        return ret
    }

    override fun clear() {
        val prevSize = items.size
        items.clear()
        notifyItemRangeRemoved(0, prevSize)
        // Pending subscriptions are dropped too, so a late emission cannot put rows back into the
        // emptied list.
        disposable.clear()
    }

    override fun listIterator(): MutableListIterator<ItemDisplayer> = items.listIterator()

    override fun listIterator(index: Int): MutableListIterator<ItemDisplayer> =
        items.listIterator(index)

    override fun remove(element: ItemDisplayer): Boolean {
        // The index is read before removal because the notice needs the old position, and nothing
        // is notified when the element is absent.
        val index = items.indexOf(element)
        return if (index != -1) {
            val ret = items.remove(element)
            notifyItemRemoved(index)
            ret
        } else {
            false
        }
    }

    override fun removeAll(elements: Collection<ItemDisplayer>): Boolean {
        // Reports one range that starts at the first given element's position and is as long as
        // the collection.
        val index = items.indexOf(elements.first())
        val size = elements.size
        val ret = items.removeAll(elements)
        notifyItemRangeRemoved(index, size)
        return ret
    }

    fun removeRange(index: Int, amount: Int) {
        // The slice is copied because subList is a view of items, and removeAll then drops every
        // item equal to one in the copy.
        val rangeToRemove = ArrayList(items.subList(index, index + amount))
        items.removeAll(rangeToRemove)
        notifyItemRangeRemoved(index, amount)
    }

    override fun removeAt(index: Int): ItemDisplayer {
        val ret = items.removeAt(index)
        notifyItemRemoved(index)
        return ret
    }

    override fun retainAll(elements: Collection<ItemDisplayer>): Boolean =
        items.retainAll(elements)

    override fun set(index: Int, element: ItemDisplayer): ItemDisplayer {
        val ret = items.set(index, element)
        notifyItemChanged(index)
        return ret
    }

    /**
     * Puts elements in place of items from startIndex up to endIndex, overwriting rows where it
     * can and counting them in rebinds. For example, with startIndex 2, endIndex 4 and two
     * elements, positions 2 and 3 are overwritten, rebinds is 2, and only
     * notifyItemRangeChanged(2, 2) is sent.
     */
    fun replaceItems(startIndex: Int, endIndex: Int, elements: Collection<ItemDisplayer>) {
        val elementsRecyclerable = elements.toList()
        val currentReplaceSize = endIndex - startIndex
        val requestedSize = elementsRecyclerable.size
        var rebinds = 0
        // There are fewer elements than slots, so the first slots are overwritten and the rest are
        // dropped through removeRange, which sends its own removal notice.
        if (currentReplaceSize > requestedSize) {
            for (i in startIndex until endIndex) {
                val j = i - startIndex
                if (j >= elementsRecyclerable.size) {
                    removeRange(i, endIndex - i)
                    break
                }
                val newItem = elementsRecyclerable[j]
                // size is the adapter's size, so a slot past the current end is appended instead.
                if (size > i) {
                    items[i] = newItem
                    rebinds++
                } else {
                    items.add(newItem)
                }
            }
        } else {
            // There are at least as many elements than slots: the first currentReplaceSize
            // overwrite, and later ones are inserted at index + startIndex, or appended through
            // add() once index reaches the list size.
            elementsRecyclerable.forEachIndexed { index: Int, newItem: ItemDisplayer ->
                if (index < size) {
                    if (index < currentReplaceSize) {
                        items[index + startIndex] = newItem
                        rebinds++
                    } else {
                        items.add(index + startIndex, newItem)
                    }
                } else {
                    add(newItem)
                }
            }
        }
        // Overwritten rows form one run from startIndex, and any elements past rebinds are
        // reported as inserted right after that run.
        if (rebinds > 0) {
            notifyItemRangeChanged(startIndex, rebinds)
        }
        if (rebinds < elementsRecyclerable.size) {
            notifyItemRangeInserted(startIndex + rebinds, elementsRecyclerable.size - rebinds)
        }
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<ItemDisplayer> =
        items.subList(fromIndex, toIndex)

    /**
     * hide() removes the same object, and remove() does nothing if it is not in the list.
     */
    override fun show() {
        add(progressItem)
    }

    override fun hide() {
        remove(progressItem)
    }

    operator fun set(index: Int, element: Observable<ItemDisplayer>) {
        // Wraps each emitted item in a one-element list so the list-based setAll can handle it.
        val listObservable = element.map { listOf(it) }
        setAll(index, listObservable)
    }

    /**
     * [index] of item which will be replaced
     * [element] item which is intended to replace single item with a new list of items
     */
    fun setAll(index: Int, element: Observable<List<ItemDisplayer>>) {
        // The item is dropped first so that the progress row from addAll takes its slot.
        removeAt(index)
        addAll(index, element)
    }

    fun add(element: Observable<ItemDisplayer>) {
        // Inserts at the end as it is at call time, since size is read once.
        addAll(size, element.map { listOf(it) })
    }

    operator fun plusAssign(element: Observable<ItemDisplayer>) = add(element)

    @JvmName("plusAssignAll")
    operator fun plusAssign(element: Observable<List<ItemDisplayer>>) = addAll(element)

    fun add(index: Int, element: Observable<ItemDisplayer>) {
        addAll(index, element.map { listOf(it) })
    }

    // [element] will contain list of items which will replace progress item in adapter
    fun addAll(element: Observable<List<ItemDisplayer>>) {
        addAll(size, element)
    }

    /**
     * [index] of item which will hold progress item until [element] is created
     * [element] contains array of data which will be bound to adapter
     */
    fun addAll(index: Int, element: Observable<List<ItemDisplayer>>) {
        // Requires a lifecycle, since its ON_DESTROY observer is what clears these subscriptions.
        if (lifecycle == null) throw Exception("Must pass Lifecycle, like BaseFragment in DelegateAdapter constructor if using Observables")
        val progress = ProgressDisplayer(progressColor)
        // recentItems keeps the last emitted list, so a later emission can find where those items
        // now sit and replace them.
        val recentItems = mutableListOf<ItemDisplayer>()
        add(index, progress)
        // Callbacks run on the main thread, where the list edits and adapter notices are made.
        element.observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // On error the progress row is removed, and the error itself only goes to
                // printStackTrace.
                remove(progress)
            }
            .subscribe({ newItems ->
                if (contains(progress)) {
                    // For the first emission, the placeholder's index is looked up again because
                    // other edits may have shifted it. With 0 items it is removed, with 1 item
                    // that item replaces it in place, and with more items they go in at its index
                    // after it is removed.
                    when (newItems.size) {
                        0 -> {
                            remove(progress)
                        }
                        1 -> {
                            set(indexOf(progress), newItems[0])
                        }
                        else -> {
                            val actualProgressIndex = indexOf(progress)
                            remove(progress)
                            addAll(actualProgressIndex, newItems)
                        }
                    }
                } else {
                    // For later emissions the previous batch is found by its first item: a batch
                    // of 3 now at position 5 gives replaceItems(5, 8, newItems). An empty previous
                    // batch puts the new items at the original index.
                    if (recentItems.isNotEmpty()) {
                        val start = indexOf(recentItems.first())
                        val end = start + recentItems.size
                        replaceItems(start, end, newItems)
                    } else {
                        replaceItems(index, index, newItems)
                    }
                }
                recentItems.clear()
                recentItems.addAll(newItems)
            }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    /**
     * Shows a progress row in place of the item at replaceIndex while the Completable runs. On
     * completion, set(index, Observable) swaps that row for another progress row that loads
     * substitute. On error the original item goes back. onDone receives the row's index at that
     * moment, and neither callback acts if the row is gone.
     */
    fun replaceOnSuccess(
        replaceIndex: Int,
        substitute: Observable<ItemDisplayer>,
        observable: Completable,
        onDone: ((Int) -> Unit)? = null
    ) {
        if (lifecycle == null) throw Exception("Must pass Lifecycle, like BaseFragment in DelegateAdapter constructor if using Observables")
        // Kept so the error path can restore it.
        val current = get(replaceIndex)
        val progress = ProgressDisplayer(progressColor)
        set(replaceIndex, progress)
        observable.subscribe({
            val index = indexOf(progress)
            if (index >= 0) {
                set(index, substitute)
                onDone?.invoke(index)
            }
        }, {
            val index = indexOf(progress)
            if (index >= 0) {
                set(index, current)
                onDone?.invoke(index)
            }
        }).addTo(disposable)
    }

    /**
     * Same flow with a ready substitute: on success it is set directly, with a single change
     * notice.
     */
    fun replaceOnSuccess(
        replaceIndex: Int,
        substitute: ItemDisplayer,
        observable: Completable,
        onDone: ((Int) -> Unit)? = null
    ) {
        if (lifecycle == null) throw Exception("Must pass Lifecycle, like BaseFragment in DelegateAdapter constructor if using Observables")
        val current = get(replaceIndex)
        val progress = ProgressDisplayer(progressColor)
        set(replaceIndex, progress)
        observable.subscribe({
            val index = indexOf(progress)
            if (index >= 0) {
                set(index, substitute)
                onDone?.invoke(index)
            }
        }, {
            val index = indexOf(progress)
            if (index >= 0) {
                set(index, current)
                onDone?.invoke(index)
            }
        }).addTo(disposable)
    }
}
