package coco.util;

import java.util.AbstractList;
import java.util.List;

/**
 * A view of positions fromIndex..toIndex-1 of a backing list. Reads and writes go through the
 * backing list's public methods, so a list with a combo keeps its containers in step.
 */
public final class SubList<T> extends AbstractList<T> {
	private final List<T> list;
	private final int offset;
	private int size;

	public SubList(List<T> list, int fromIndex, int toIndex){
		this.list = list;
		this.offset = fromIndex;
		this.size = toIndex - fromIndex;
	}

	private void checkBoundsExclusive(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index: " + index +
												", Size:" + size);
	}

	@Override
	public T get(int index){
		checkBoundsExclusive(index);
		return list.get(offset + index);
	}

	@Override
	public T set(int index, T o){
		checkBoundsExclusive(index);
		return list.set(offset + index, o);
	}

	@Override
	public void add(int index, T o){
		if(index < 0 || index > size)
			throw new IndexOutOfBoundsException("Index: " + index +
												", Size:" + size);
		list.add(offset + index, o);
		size++;
		modCount++;
	}

	@Override
	public T remove(int index){
		checkBoundsExclusive(index);
		T o = list.remove(offset + index);
		size--;
		modCount++;
		return o;
	}

	@Override
	public int size(){
		return size;
	}
}
