/*
 * Read-only accessors for a response message: an optional ErrorStatus, tested with hasError, plus
 * a repeated list of MsFrame entries that can be read whole, counted or fetched by index.
 */
package com.norterix.batmass.io.ms.api;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface GetFramesResponseOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norterix.batmass.io.ms.api.GetFramesResponse)
    MessageOrBuilder {

  boolean hasError();

  ErrorStatus getError();

  ErrorStatusOrBuilder getErrorOrBuilder();

  List<MsFrame> 
      getFramesList();

  MsFrame getFrames(int index);

  int getFramesCount();

  List<? extends MsFrameOrBuilder> 
      getFramesOrBuilderList();

  MsFrameOrBuilder getFramesOrBuilder(
      int index);
}
