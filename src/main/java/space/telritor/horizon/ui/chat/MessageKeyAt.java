package space.telritor.horizon.ui.chat;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Maps a list index to the key of the item at that index. */
public final class MessageKeyAt extends Lambda implements Function1 {
    final Function1 key;
    final List items;

    public MessageKeyAt(Function1 key, List items) {
        super(1);
        this.key = key;
        this.items = items;
    }

    @Override
    public Object invoke(Object index) {
        // Unboxes the index for the int overload; a non-Number argument throws ClassCastException.
        return invoke(((Number) index).intValue());
    }

    public final Object invoke(int index) {
        // Reads the list captured at construction; an index outside it throws.
        return this.key.invoke(this.items.get(index));
    }
}
