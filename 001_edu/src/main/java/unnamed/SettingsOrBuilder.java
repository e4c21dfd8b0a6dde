/*
 * Marker interface that extends protobuf's MessageOrBuilder and adds no members.
 */
package unnamed;

import com.google.protobuf.MessageOrBuilder;

public interface SettingsOrBuilder extends
    MessageOrBuilder {
}
