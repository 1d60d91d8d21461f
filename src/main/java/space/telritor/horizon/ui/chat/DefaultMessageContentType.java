/*
 * A one-argument function object that ignores its item and returns null. Every item therefore gets
 * the same null content type, and INSTANCE lets callers share one object.
 */
package space.telritor.horizon.ui.chat;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Default content type of a message list item: none. */
public final class DefaultMessageContentType extends Lambda implements Function1 {
    public static final DefaultMessageContentType INSTANCE = new DefaultMessageContentType();

    public DefaultMessageContentType() {
        super(1);
    }

    @Override
    public final Void invoke(Object item) {
        return null;
    }
}
