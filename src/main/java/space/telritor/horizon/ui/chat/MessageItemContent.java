/*
 * Draws one entry of a lazy message list. The four-argument invoke unboxes its arguments. The
 * typed invoke then fetches the message at that index from the captured list and renders it with
 * MessageBubble inside a replaceable group. When the composer reports nothing to execute, it skips
 * to the group end instead. Trace events bracket the work only while a trace is running.
 */
package space.telritor.horizon.ui.chat;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import space.telritor.horizon.core.model.Message;

/** Content of a message list item: one bubble per message. */
public final class MessageItemContent extends Lambda implements Function4 {
    final List items;

    public MessageItemContent(List items) {
        super(4);
        this.items = items;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma");
        int dirty;
        if ((changed & 6) == 0) {
            // When changed carries no scope bits, the composer is asked: the result is 4 if scope
            // changed and 2 if not.
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Example: changed 0 with scope and index unchanged gives dirty 2 | 16 = 18, and 18 & 0x93
        // is 18, not 146, so the body runs.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skip recomposition when neither the scope nor the index changed.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            Message m = (Message) this.items.get(index);
            composer.startReplaceGroup(-1201919337);
            ComposerKt.sourceInformation(composer, "C*144@6148L22:ChatScreen.kt#yjkxlj");
            MessageContentKt.MessageBubble(m, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
