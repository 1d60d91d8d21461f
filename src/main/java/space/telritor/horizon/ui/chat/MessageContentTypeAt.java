package space.telritor.horizon.ui.chat;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Maps a list index to the content type of the item at that index. */
public final class MessageContentTypeAt extends Lambda implements Function1 {
    final Function1 contentType;
    final List items;

    public MessageContentTypeAt(Function1 contentType, List items) {
        super(1);
        this.contentType = contentType;
        this.items = items;
    }

    @Override
    public Object invoke(Object index) {
        // Unboxes the index for the int overload; a non-Number argument throws ClassCastException.
        return invoke(((Number) index).intValue());
    }

    public final Object invoke(int index) {
        // Uses the list captured at construction, so an index outside it throws.
        return this.contentType.invoke(this.items.get(index));
    }
}
