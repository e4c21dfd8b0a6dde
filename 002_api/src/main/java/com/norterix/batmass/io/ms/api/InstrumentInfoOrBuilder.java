package com.norterix.batmass.io.ms.api;

/**
 * Read-only view shared by the InstrumentInfo message and its builder; every string field also has
 * a bytes form.
 */
public interface InstrumentInfoOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norterix.batmass.io.ms.api.InstrumentInfo)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * MS instrument type (e.g. "Waters Synapt G2-Si").
   * </pre>
   *
   * <code>string instrument_type = 1;</code>
   * @return The instrumentType.
   */
  java.lang.String getInstrumentType();
  /**
   * <pre>
   * MS instrument type (e.g. "Waters Synapt G2-Si").
   * </pre>
   *
   * <code>string instrument_type = 1;</code>
   * @return The bytes for instrumentType.
   */
  com.google.protobuf.ByteString
      getInstrumentTypeBytes();

  /**
   * <pre>
   * Manufacturer (e.g. "Bruker").
   * </pre>
   *
   * <code>string make = 2;</code>
   * @return The make.
   */
  java.lang.String getMake();
  /**
   * <pre>
   * Manufacturer (e.g. "Bruker").
   * </pre>
   *
   * <code>string make = 2;</code>
   * @return The bytes for make.
   */
  com.google.protobuf.ByteString
      getMakeBytes();

  /**
   * <pre>
   * Model number.
   * </pre>
   *
   * <code>string model = 3;</code>
   * @return The model.
   */
  java.lang.String getModel();
  /**
   * <pre>
   * Model number.
   * </pre>
   *
   * <code>string model = 3;</code>
   * @return The bytes for model.
   */
  com.google.protobuf.ByteString
      getModelBytes();

  /**
   * <pre>
   * Software version on MS.
   * </pre>
   *
   * <code>string software_version = 4;</code>
   * @return The softwareVersion.
   */
  java.lang.String getSoftwareVersion();
  /**
   * <pre>
   * Software version on MS.
   * </pre>
   *
   * <code>string software_version = 4;</code>
   * @return The bytes for softwareVersion.
   */
  com.google.protobuf.ByteString
      getSoftwareVersionBytes();

  /**
   * <pre>
   * Other information.
   * </pre>
   *
   * <code>string other_text = 5;</code>
   * @return The otherText.
   */
  java.lang.String getOtherText();
  /**
   * <pre>
   * Other information.
   * </pre>
   *
   * <code>string other_text = 5;</code>
   * @return The bytes for otherText.
   */
  com.google.protobuf.ByteString
      getOtherTextBytes();
}
