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
public final class ChatScreenItemsDefault4 extends Lambda implements Function4 {
    final List items;

    public ChatScreenItemsDefault4(List items) {
        super(4);
        this.items = items;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope lazyItemScope, int i, Composer composer, int i2) {
        ComposerKt.sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma");
        int i3;
        // The low bit pair of changed describes the scope; when unset, ask the composer: 4 means
        // changed, 2 unchanged.
        if ((i2 & 6) == 0) {
            i3 = (composer.changed(lazyItemScope) ? 4 : 2) | i2;
        } else {
            i3 = i2;
        }
        // The next pair does the same for the index: 32 changed, 16 unchanged.
        if ((i2 & 0x30) == 0) {
            i3 |= composer.changed(i) ? 32 : 16;
        }
        // Skip recomposition when neither the scope nor the index changed.
        if (composer.shouldExecute((i3 & 0x93) != 146, i3 & 1)) {
            // Trace start and end must stay paired around the body.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, i3, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Every element is assumed to be a Message, or the cast throws.
            Message m = (Message) this.items.get(i);
            composer.startReplaceGroup(-1201919337);
            ComposerKt.sourceInformation(composer, "C*144@6148L22:ChatScreen.kt#yjkxlj");
            // Passing 0 leaves MessageBubble to compare its argument itself.
            MessageContentKt.MessageBubble(m, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // Nothing changed, so the bubble already shown is kept.
        composer.skipToGroupEnd();
    }
}
