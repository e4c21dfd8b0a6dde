package com.norterix.batmass.io.ms.api;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared by the message and its builder, letting callers accept either one.
 */
public interface GetFramesByIndexRequestOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>int32 frame_index_lo = 1;</code>
   */
  int getFrameIndexLo();

  /**
   * <code>int32 frame_index_hi = 2;</code>
   */
  int getFrameIndexHi();

  /**
   * <code>bool include_data = 3;</code>
   */
  boolean getIncludeData();

  /**
   * <code>bool include_meta_standard = 4;</code>
   */
  boolean getIncludeMetaStandard();

  /**
   * <code>bool include_meta_extras = 5;</code>
   */
  boolean getIncludeMetaExtras();

  /**
   * <pre>
   * this field may be left empty, which would mean, use the default values
   * </pre>
   *
   * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
   */
  boolean hasOpts();
  /**
   * <pre>
   * this field may be left empty, which would mean, use the default values
   * </pre>
   *
   * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
   */
  Options getOpts();
  /**
   * <pre>
   * this field may be left empty, which would mean, use the default values
   * </pre>
   *
   * <code>.com.norterix.batmass.io.ms.api.Options opts = 6;</code>
   */
  OptionsOrBuilder getOptsOrBuilder();
}
