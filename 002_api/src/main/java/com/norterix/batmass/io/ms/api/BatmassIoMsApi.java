/*
 * Holds the schema for a set of request, response and frame message types as one parsed
 * FileDescriptor, plus a Descriptor and a FieldAccessorTable for each message type, including five
 * key/value entry types nested inside other messages. Class initialization parses the serialized
 * schema in descriptorData, then walks the result by position to fill each static pair, so every
 * pair depends on the file-level or nested index it is read from. The pairs are package-private,
 * so only code in this package can read them, while any caller can reach the whole schema through
 * getDescriptor(). No instance is ever created; all state is static and set once during class
 * initialization.
 */
package com.norterix.batmass.io.ms.api;

/**
 * Serves only as a holder for static schema state: it is final and its sole constructor is
 * private, so it can be neither subclassed nor instantiated.
 */
public final class BatmassIoMsApi {
  private BatmassIoMsApi() {}
  /**
   * Leaves the given registry unchanged: the body is empty, so calling it before parsing adds no
   * extension entries and has no effect on how these messages are read.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Accepts the full ExtensionRegistry and forwards it to the lite overload, so both registry
   * kinds go through the same single body.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast to ExtensionRegistryLite is what selects the other overload; ExtensionRegistry is a
    // subclass of ExtensionRegistryLite, so without the cast Java would pick this more specific
    // overload again and the method would call itself until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor for ErrorStatus, read from file-level index 0 in the static block; like every
   * descriptor field here it is null until class initialization finishes, and being final it is
   * never reassigned afterwards.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_descriptor;
  /**
   * Reflection table for ErrorStatus; it is created eagerly in the static block but resolves the
   * actual accessor methods only when ensureFieldAccessorsInitialized is first called on it with
   * the message and builder classes.
   */
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_Description_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_Description_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_OpenRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_OpenRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_OpenResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_OpenResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_SourceDescription_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_SourceDescription_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_CheckResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_CheckResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_CloseRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_CloseRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_CloseResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_CloseResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_IsReadyRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_IsReadyRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_IsReadyResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_IsReadyResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionResponse_fieldAccessorTable;
  /**
   * Descriptor for the key/value entry type nested in SourceDescriptionResponse; because it is
   * nested it is read from the parent descriptor's nested-type list, not from the file-level list
   * that the top-level fields use.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionResponse_PropertiesEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionResponse_PropertiesEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_ListServicesRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_ListServicesRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_ListServicesResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_ListServicesResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_ServiceDescription_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_ServiceDescription_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_Options_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_Options_fieldAccessorTable;
  /**
   * Descriptor for the key/value entry type nested in Options; it gets its own descriptor and
   * accessor table exactly as a top-level message does, even though it is only reachable through
   * its parent.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_Options_MapEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_Options_MapEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_FramesCountRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_FramesCountRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_MsFrame_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_MsFrame_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_fieldAccessorTable;
  /**
   * Descriptor for Polarity; its accessor table is built with an empty name array, so this type
   * has no fields of its own for reflection to reach.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_Polarity_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_Polarity_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_MzRange_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_MzRange_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_fieldAccessorTable;
  /**
   * Descriptor for the key/value entry type nested in MsFrameMetaExtras, taken as the first nested
   * type of that parent.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_fieldAccessorTable;
  /**
   * Entry type nested in FragmentationInfo; Activation has a nested entry type with the same
   * simple name, and the two are kept apart only by their parents, each with its own descriptor
   * and table.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_fieldAccessorTable;
  /**
   * Descriptor for Ions, a top-level type whose accessor table is built from an empty name list.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_Ions_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_Ions_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_IsolationRange_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_IsolationRange_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_Activation_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_Activation_fieldAccessorTable;
  /**
   * Entry type nested in Activation, separate from the one of the same simple name inside
   * FragmentationInfo.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_Ion_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_Ion_fieldAccessorTable;
  /**
   * Descriptor for MsFrameData, read from file-level index 37, the last top-level index; with
   * indices 0 through 37 there are 38 top-level types, and with the five nested entry types that
   * gives 43 descriptor and table pairs in all.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable;

  /**
   * Returns the parsed schema; the value is assigned in this class's static initializer, so the
   * first call triggers that initialization, and every call returns the same object.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned exactly once, by the static block below, before any per-message field is derived from
   * it; every getDescriptor() call in that block depends on this assignment having happened first.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized schema held as Java string literals in which each char carries one byte value
    // from 0 to 255; the pieces are joined with + into a single array element, and the parser
    // turns the chars back into bytes one for one before reading them.
    java.lang.String[] descriptorData = {
      "\n\027batmass_io_ms_api.proto\022\036com.norterix.bat" +
      "mass.io.ms.api\"0\n\013ErrorStatus\022\020\n\010is_erro" +
      "r\030\001 \001(\010\022\017\n\007message\030\002 \001(\t\"\036\n\013Description" +
      "\022\017\n\007message\030\001 \003(\t\"\037\n\013OpenRequest\022\020\n\blocat" +
      "ion\030\001 \001(\t\"\216\002\n\014OpenResponse\022:\n\005error\030\001 \001(" +
      "\0132+.com.norterix.batmass.io.ms.api.ErrorS" +
      "tatus\022<\n\007request\030\002 \001(\0132+.com.norterix.batm" +
      "ass.io.ms.api.OpenRequest\022@\n\013description" +
      "\030\003 \001(\0132+.com.norterix.batmass.io.ms.api.De" +
      "scription\022B\n\007sources\030\004 \003(\01321.com.norterix.b" +
      "atmass.io.ms.api.SourceDescription\"\252\001\n\021S" +
      "ourceDescription\022Q\n\013source_type\030\001 \001(\0162<." +
      "com.norterix.batmass.io.ms.api.SourceDescr" +
      "iption.SourceType\022\023\n\013description\030\002 \001(\t\"-" +
      "\n\nSourceType\022\013\n\007UNKNOWN\020\000\022\022\n\016MassSpecSou" +
      "rce\020\001\"\237\001\n\rCheckResponse\022:\n\005error\030\001 \001(\0132+" +
      ".com.norterix.batmass.io.ms.api.ErrorStatu" +
      "s\022<\n\007request\030\002 \001(\0132+.com.norterix.batmass.i" +
      "o.ms.api.OpenRequest\022\024\n\014is_supported\030\003 \001" +
      "(\010\"\016\n\014CloseRequest\"K\n\rCloseResponse\022:\n\005er" +
      "ror\030\001 \001(\0132+.com.norterix.batmass.io.ms.api" +
      ".ErrorStatus\")\n\023SelectSourceRequest\022\022\n\ns" +
      "ource_idx\030\001 \001(\005\"\203\002\n\024SelectSourceResponse\022" +
      ":\n\005error\030\001 \001(\0132+.com.norterix.batmass.io.ms" +
      ".api.ErrorStatus\022D\n\007request\030\002 \001(\01323.com.nor" +
      "terix.batmass.io.ms.api.SelectSourceRequ" +
      "est\022\023\n\013is_selected\030\003 \001(\010\022?\n\013source_type\030" +
      "\004 \001(\0162*.com.norterix.batmass.io.ms.api.Sou" +
      "rceType\022\023\n\013description\030\005 \001(\t\"\020\n\016IsReadyR" +
      "equest\"p\n\017IsReadyResponse\022:\n\005error\030\001 \001(\013" +
      "2+.com.norterix.batmass.io.ms.api.ErrorSta" +
      "tus\022\020\n\010is_ready\030\002 \001(\010\022\017\n\007message\030\003 \001(\t\"\032" +
      "\n\030SourceDescriptionRequest\"\351\001\n\031SourceDes" +
      "criptionResponse\022:\n\005error\030\001 \001(\0132+.com.nort" +
      "erix.batmass.io.ms.api.ErrorStatus\022]\n\npro" +
      "perties\030\004 \003(\0132I.com.norterix.batmass.io.ms" +
      ".api.SourceDescriptionResponse.Properties" +
      "Entry\0321\n\017PropertiesEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005" +
      "value\030\002 \001(\t:\0028\001\"\025\n\023ListServicesRequest\"\230\001" +
      "\n\024ListServicesResponse\022:\n\005error\030\001 \001(\0132+." +
      "com.norterix.batmass.io.ms.api.ErrorStatus" +
      "\022D\n\010services\030\002 \003(\01322.com.norterix.batmass." +
      "io.ms.api.ServiceDescription\"*\n\022ServiceD" +
      "escription\022\024\n\014service_name\030\001 \001(\t\"t\n\007Opti" +
      "ons\022=\n\003map\030\001 \003(\01320.com.norterix.batmass.io." +
      "ms.api.Options.MapEntry\032*\n\010MapEntry\022\013\n\003ke" +
      "y\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"\027\n\025Instrument" +
      "InfoRequest\"\235\001\n\026InstrumentInfoResponse\022:\n" +
      "\005error\030\001 \001(\0132+.com.norterix.batmass.io.ms.a" +
      "pi.ErrorStatus\022G\n\017instrument_info\030\002 \001(\0132." +
      ".com.norterix.batmass.io.ms.api.InstrumentI" +
      "nfo\"t\n\016InstrumentInfo\022\027\n\017instrument_type\030" +
      "\001 \001(\t\022\014\n\004make\030\002 \001(\t\022\r\n\005model\030\003 \001(\t\022\030\n\020soft" +
      "ware_version\030\004 \001(\t\022\022\n\nother_text\030\005 \001(\t\"\024" +
      "\n\022FramesCountRequest\"g\n\023FramesCountRespon" +
      "se\022:\n\005error\030\001 \001(\0132+.com.norterix.batmass.io" +
      ".ms.api.ErrorStatus\022\024\n\014frames_count\030\002 \001(\005" +
      "\"\322\001\n\027GetFramesByIndexRequest\022\026\n\016frame_ind" +
      "ex_lo\030\001 \001(\005\022\026\n\016frame_index_hi\030\002 \001(\005\022\024\n\014in" +
      "clude_data\030\003 \001(\010\022\035\n\025include_meta_standar" +
      "d\030\004 \001(\010\022\033\n\023include_meta_extras\030\005 \001(\010\0225\n\004" +
      "opts\030\006 \001(\0132\'.com.norterix.batmass.io.ms.api" +
      ".Options\"\210\001\n\021GetFramesResponse\022:\n\005error\030" +
      "\001 \001(\0132+.com.norterix.batmass.io.ms.api.Err" +
      "orStatus\0227\n\006frames\030\002 \003(\0132\'.com.norterix.bat" +
      "mass.io.ms.api.MsFrame\"\031\n\027SupportedOptio" +
      "nsRequest\"\232\001\n\030SupportedOptionsResponse\022:\n" +
      "\005error\030\001 \001(\0132+.com.norterix.batmass.io.ms.a" +
      "pi.ErrorStatus\022B\n\021supported_options\030\002 \001(\013" +
      "2\'.com.norterix.batmass.io.ms.api.Options\"" +
      "\330\001\n\007MsFrame\0229\n\004data\030\001 \001(\0132+.com.norterix.ba" +
      "tmass.io.ms.api.MsFrameData\022J\n\rmeta_stan" +
      "dard\030\002 \001(\01323.com.norterix.batmass.io.ms.ap" +
      "i.MsFrameMetaStandard\022F\n\013meta_extras\030\003 \001(" +
      "\01321.com.norterix.batmass.io.ms.api.MsFrame" +
      "MetaExtras\"\320\001\n\023MsFrameMetaStandard\022\027\n\017tim" +
      "e_in_seconds\030\001 \001(\001\022\020\n\010ms_level\030\002 \001(\005\022?\n\010p" +
      "olarity\030\003 \001(\0162-.com.norterix.batmass.io.ms." +
      "api.Polarity.Type\022M\n\022fragmentation_info\030\004" +
      " \003(\01321.com.norterix.batmass.io.ms.api.Frag" +
      "mentationInfo\";\n\010Polarity\"/\n\004Type\022\013\n\007UNKN" +
      "OWN\020\000\022\014\n\010POSITIVE\020\001\022\014\n\010NEGATIVE\020\002\"\'\n\007MzRa" +
      "nge\022\r\n\005mz_lo\030\001 \001(\001\022\r\n\005mz_hi\030\002 \001(\001\"\213\001\n\021MsF" +
      "rameMetaExtras\022I\n\004info\030\001 \003(\0132;.com.norterix" +
      ".batmass.io.ms.api.MsFrameMetaExtras.Info" +
      "Entry\032+\n\tInfoEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030" +
      "\002 \001(\t:\0028\001\"\371\001\n\021FragmentationInfo\022\020\n\010ms_lev" +
      "el\030\001 \001(\005\022H\n\020isolation_ranges\030\002 \003(\0132..com." +
      "norterix.batmass.io.ms.api.IsolationRange\022" +
      "U\n\nparameters\030\003 \003(\0132A.com.norterix.batmass." +
      "io.ms.api.FragmentationInfo.ParametersEn" +
      "try\0321\n\017ParametersEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005va" +
      "lue\030\002 \001(\t:\0028\001\"\006\n\004Ions\"\244\001\n\016IsolationRange" +
      "\022\r\n\005mz_lo\030\001 \001(\001\022\r\n\005mz_hi\030\002 \001(\001\0224\n\007target" +
      "s\030\003 \003(\0132#.com.norterix.batmass.io.ms.api.I" +
      "on\022>\n\nactivation\030\004 \003(\0132*.com.norterix.batm" +
      "ass.io.ms.api.Activation\"\351\001\n\nActivation" +
      "\022\027\n\017activation_type\030\001 \001(\t\022N\n\nparameters\030" +
      "\002 \003(\0132:.com.norterix.batmass.io.ms.api.Act" +
      "ivation.ParametersEntry\0321\n\017ParametersEntr" +
      "y\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"?\n\014Typi" +
      "calTypes\022\013\n\007UNKNOWN\020\000\022\007\n\003CID\020\001\022\007\n\003HCD\020\002\022\007" +
      "\n\003ECD\020\003\022\007\n\003ETD\020\004\"!\n\003Ion\022\n\n\002mz\030\001 \001(\001\022\016\n\006ch" +
      "arge\030\002 \001(\005\"\354\002\n\013MsFrameData\022<\n\nis_profile" +
      "\030\001 \001(\0162(.com.norterix.batmass.io.ms.api.Tr" +
      "iState\022\025\n\rcount_spectra\030\002 \001(\005\022\027\n\017spectra" +
      "_lengths\030\003 \003(\005\022\023\n\013intensities\030\004 \001(\014\022G\n\025i" +
      "ntensities_data_type\030\005 \001(\0162(.com.norterix." +
      "batmass.io.ms.api.DataType\022\016\n\006masses\030\006 \001" +
      "(\014\022B\n\020masses_data_type\030\007 \001(\0162(.com.norterix" +
      ".batmass.io.ms.api.DataType\022=\n\nbyte_orde" +
      "r\030\010 \001(\0162).com.norterix.batmass.io.ms.api.B" +
      "yteOrder*\032\n\nSourceType\022\014\n\010MassSpec\020\000*Q\n\016F" +
      "rameQueryOpts\022\023\n\017PREFER_CENTROID\020\000\022\024\n\020REQ" +
      "UIRE_CENTROID\020\001\022\024\n\020FORCE_RECENTROID\020\002*\033\n" +
      "\tByteOrder\022\006\n\002LE\020\000\022\006\n\002BE\020\001**\n\010DataType\022\n\n" +
      "\006DOUBLE\020\000\022\t\n\005FLOAT\020\001\022\007\n\003INT\020\002*,\n\010TriState" +
      "\022\013\n\007UNKNOWN\020\000\022\010\n\004TRUE\020\001\022\t\n\005FALSE\020\0022\305\003\n\016I" +
      "SourceFactory\022e\n\005Check\022+.com.norterix.batm" +
      "ass.io.ms.api.OpenRequest\032-.com.norterix.b" +
      "atmass.io.ms.api.CheckResponse\"\000\022c\n\004Open" +
      "\022+.com.norterix.batmass.io.ms.api.OpenRequ" +
      "est\032,.com.norterix.batmass.io.ms.api.OpenR" +
      "esponse\"\000\022f\n\005Close\022,.com.norterix.batmass." +
      "io.ms.api.CloseRequest\032-.com.norterix.batm" +
      "ass.io.ms.api.CloseResponse\"\000\022\177\n\020SelectD" +
      "ataSource\0223.com.norterix.batmass.io.ms.api" +
      ".SelectSourceRequest\0324.com.norterix.batmas" +
      "s.io.ms.api.SelectSourceResponse\"\0002\372\002\n\007I" +
      "Source\022l\n\007IsReady\022..com.norterix.batmass.i" +
      "o.ms.api.IsReadyRequest\032/.com.norterix.bat" +
      "mass.io.ms.api.IsReadyResponse\"\000\022\203\001\n\nProp" +
      "erties\0228.com.norterix.batmass.io.ms.api.So" +
      "urceDescriptionRequest\0329.com.norterix.batm" +
      "ass.io.ms.api.SourceDescriptionResponse\"" +
      "\000\022{\n\014ListServices\0223.com.norterix.batmass.io" +
      ".ms.api.ListServicesRequest\0324.com.norterix" +
      ".batmass.io.ms.api.ListServicesResponse\"" +
      "\0002\233\001\n\022ISvcInstrumentInfo\022\204\001\n\021GetInstrumen" +
      "tInfo\0225.com.norterix.batmass.io.ms.api.Ins" +
      "trumentInfoRequest\0326.com.norterix.batmass." +
      "io.ms.api.InstrumentInfoResponse\"\0002\234\003\n\023I" +
      "SvcMsFramesIndexed\022x\n\013FramesCount\0222.com." +
      "norterix.batmass.io.ms.api.FramesCountRequ" +
      "est\0323.com.norterix.batmass.io.ms.api.Frames" +
      "CountResponse\"\000\022\200\001\n\020GetFramesByIndex\0227.co" +
      "m.norterix.batmass.io.ms.api.GetFramesByIn" +
      "dexRequest\0321.com.norterix.batmass.io.ms.ap" +
      "i.GetFramesResponse\"\000\022\207\001\n\020SupportedOptio" +
      "ns\0227.com.norterix.batmass.io.ms.api.Suppor" +
      "tedOptionsRequest\0328.com.norterix.batmass.i" +
      "o.ms.api.SupportedOptionsResponse\"\000B\002P\001b" +
      "\006proto3"
    };
    // Parses descriptorData into a FileDescriptor and links its types to one another; the empty
    // array means no other file descriptors are supplied, so every type the schema refers to must
    // be defined in these bytes. If parsing fails, the exception escapes the static block and
    // class initialization fails, after which the class stays unusable for the rest of the JVM
    // run.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Top-level message types are numbered from 0 in the order the schema declares them; this
    // index and every later one must match that order, or a field would silently hold the
    // descriptor of a different message, since nothing here checks names.
    internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are the camel-case forms of the message's fields, listed in field order: the table
    // pairs the i-th name with the i-th field of the descriptor, and from IsError it looks up
    // methods such as getIsError on the message and setIsError on its builder.
    internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_descriptor,
        new java.lang.String[] { "IsError", "Message", });
    // Index 1 is the second top-level type; the indices in this block rise by one per top-level
    // message and skip nothing.
    internal_static_com_norterix_batmass_io_ms_api_Description_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // A one-name table: Description has exactly one field, so the array must keep exactly one
    // entry to line up with the descriptor's field list.
    internal_static_com_norterix_batmass_io_ms_api_Description_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Description_descriptor,
        new java.lang.String[] { "Message", });
    internal_static_com_norterix_batmass_io_ms_api_OpenRequest_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // Location is the only name, so reflection resolves getLocation and setLocation for
    // OpenRequest and nothing else.
    internal_static_com_norterix_batmass_io_ms_api_OpenRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_OpenRequest_descriptor,
        new java.lang.String[] { "Location", });
    internal_static_com_norterix_batmass_io_ms_api_OpenResponse_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // Four names for OpenResponse in descriptor field order; inserting a name in the middle would
    // shift every later name onto the wrong field, and a wrong count would break the positional
    // pairing when accessors are first initialized.
    internal_static_com_norterix_batmass_io_ms_api_OpenResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_OpenResponse_descriptor,
        new java.lang.String[] { "Error", "Request", "Description", "Sources", });
    internal_static_com_norterix_batmass_io_ms_api_SourceDescription_descriptor =
      getDescriptor().getMessageTypes().get(4);
    // SourceDescription's two names; SourceType and Description are looked up as getSourceType and
    // getDescription and their builder setters.
    internal_static_com_norterix_batmass_io_ms_api_SourceDescription_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_SourceDescription_descriptor,
        new java.lang.String[] { "SourceType", "Description", });
    // Index 5 for CheckResponse; because the descriptor is fetched by position, a reordered schema
    // needs these indices updated together with the bytes.
    internal_static_com_norterix_batmass_io_ms_api_CheckResponse_descriptor =
      getDescriptor().getMessageTypes().get(5);
    // Three names, the last of which resolves accessors such as getIsSupported on CheckResponse.
    internal_static_com_norterix_batmass_io_ms_api_CheckResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_CheckResponse_descriptor,
        new java.lang.String[] { "Error", "Request", "IsSupported", });
    internal_static_com_norterix_batmass_io_ms_api_CloseRequest_descriptor =
      getDescriptor().getMessageTypes().get(6);
    // An empty name array still builds a valid table for a type with no fields; nothing is looked
    // up when its accessors are initialized.
    internal_static_com_norterix_batmass_io_ms_api_CloseRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_CloseRequest_descriptor,
        new java.lang.String[] { });
    internal_static_com_norterix_batmass_io_ms_api_CloseResponse_descriptor =
      getDescriptor().getMessageTypes().get(7);
    // CloseResponse carries only Error, so its table pairs a single name with a single field.
    internal_static_com_norterix_batmass_io_ms_api_CloseResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_CloseResponse_descriptor,
        new java.lang.String[] { "Error", });
    internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_descriptor =
      getDescriptor().getMessageTypes().get(8);
    // SourceIdx becomes getSourceIdx and setSourceIdx for SelectSourceRequest.
    internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_descriptor,
        new java.lang.String[] { "SourceIdx", });
    internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_descriptor =
      getDescriptor().getMessageTypes().get(9);
    // Five names, the largest list among the response types before the frame types; all five must
    // stay in descriptor field order.
    internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_descriptor,
        new java.lang.String[] { "Error", "Request", "IsSelected", "SourceType", "Description", });
    // Index 10 for IsReadyRequest, another type whose table below has no names.
    internal_static_com_norterix_batmass_io_ms_api_IsReadyRequest_descriptor =
      getDescriptor().getMessageTypes().get(10);
    internal_static_com_norterix_batmass_io_ms_api_IsReadyRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_IsReadyRequest_descriptor,
        new java.lang.String[] { });
    internal_static_com_norterix_batmass_io_ms_api_IsReadyResponse_descriptor =
      getDescriptor().getMessageTypes().get(11);
    // Three names for IsReadyResponse; Error, IsReady and Message map to getError, getIsReady and
    // getMessage in that field order.
    internal_static_com_norterix_batmass_io_ms_api_IsReadyResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_IsReadyResponse_descriptor,
        new java.lang.String[] { "Error", "IsReady", "Message", });
    internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionRequest_descriptor =
      getDescriptor().getMessageTypes().get(12);
    internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionRequest_descriptor,
        new java.lang.String[] { });
    // Index 13 for SourceDescriptionResponse; its descriptor must be assigned here before the next
    // statements read its nested types from it.
    internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionResponse_descriptor =
      getDescriptor().getMessageTypes().get(13);
    internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionResponse_descriptor,
        new java.lang.String[] { "Error", "Properties", });
    // getNestedTypes() indexes only types declared inside the parent, so 0 means the first type
    // nested in SourceDescriptionResponse; this line must run after the parent's descriptor is
    // assigned, or it would dereference null.
    internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionResponse_PropertiesEntry_descriptor =
      internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionResponse_descriptor.getNestedTypes().get(0);
    // Key and Value are the two names used by every nested entry table in this block, so each
    // entry type exposes the same getKey and getValue accessors.
    internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionResponse_PropertiesEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_SourceDescriptionResponse_PropertiesEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Index 14 follows 13 directly: nested entry types are not part of the file-level list, so
    // they never consume a top-level index.
    internal_static_com_norterix_batmass_io_ms_api_ListServicesRequest_descriptor =
      getDescriptor().getMessageTypes().get(14);
    internal_static_com_norterix_batmass_io_ms_api_ListServicesRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_ListServicesRequest_descriptor,
        new java.lang.String[] { });
    internal_static_com_norterix_batmass_io_ms_api_ListServicesResponse_descriptor =
      getDescriptor().getMessageTypes().get(15);
    // Two names for ListServicesResponse, Error then Services, in descriptor field order.
    internal_static_com_norterix_batmass_io_ms_api_ListServicesResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_ListServicesResponse_descriptor,
        new java.lang.String[] { "Error", "Services", });
    internal_static_com_norterix_batmass_io_ms_api_ServiceDescription_descriptor =
      getDescriptor().getMessageTypes().get(16);
    // ServiceName becomes getServiceName and setServiceName on ServiceDescription.
    internal_static_com_norterix_batmass_io_ms_api_ServiceDescription_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_ServiceDescription_descriptor,
        new java.lang.String[] { "ServiceName", });
    // Index 17 for Options; its entry type is read from this descriptor just below, so the same
    // ordering rule as for SourceDescriptionResponse applies.
    internal_static_com_norterix_batmass_io_ms_api_Options_descriptor =
      getDescriptor().getMessageTypes().get(17);
    internal_static_com_norterix_batmass_io_ms_api_Options_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Options_descriptor,
        new java.lang.String[] { "Map", });
    // First nested type of Options, read from the parent descriptor assigned just above.
    internal_static_com_norterix_batmass_io_ms_api_Options_MapEntry_descriptor =
      internal_static_com_norterix_batmass_io_ms_api_Options_descriptor.getNestedTypes().get(0);
    internal_static_com_norterix_batmass_io_ms_api_Options_MapEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Options_MapEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Index 18 for InstrumentInfoRequest, which has no fields per its empty name list.
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoRequest_descriptor =
      getDescriptor().getMessageTypes().get(18);
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoRequest_descriptor,
        new java.lang.String[] { });
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_descriptor =
      getDescriptor().getMessageTypes().get(19);
    // Error and InstrumentInfo; the second name resolves getInstrumentInfo, whose type is the
    // message read from index 20 just after.
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_descriptor,
        new java.lang.String[] { "Error", "InstrumentInfo", });
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor =
      getDescriptor().getMessageTypes().get(20);
    // Five names for InstrumentInfo, in descriptor field order: InstrumentType, Make, Model,
    // SoftwareVersion, OtherText.
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor,
        new java.lang.String[] { "InstrumentType", "Make", "Model", "SoftwareVersion", "OtherText", });
    internal_static_com_norterix_batmass_io_ms_api_FramesCountRequest_descriptor =
      getDescriptor().getMessageTypes().get(21);
    internal_static_com_norterix_batmass_io_ms_api_FramesCountRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_FramesCountRequest_descriptor,
        new java.lang.String[] { });
    // Index 22 for FramesCountResponse, paired with FramesCountRequest at 21.
    internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_descriptor =
      getDescriptor().getMessageTypes().get(22);
    // FramesCount becomes getFramesCount on FramesCountResponse and setFramesCount on its builder,
    // next to the shared Error accessor.
    internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_descriptor,
        new java.lang.String[] { "Error", "FramesCount", });
    internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor =
      getDescriptor().getMessageTypes().get(23);
    // Six names for GetFramesByIndexRequest, the longest list among the request types; from them
    // the table resolves accessors such as getFrameIndexLo, getFrameIndexHi and getIncludeData,
    // and getOpts for the nested Options value.
    internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor,
        new java.lang.String[] { "FrameIndexLo", "FrameIndexHi", "IncludeData", "IncludeMetaStandard", "IncludeMetaExtras", "Opts", });
    internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_descriptor =
      getDescriptor().getMessageTypes().get(24);
    // Error and Frames for GetFramesResponse; the frames themselves are described by the MsFrame
    // descriptor at index 27.
    internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_descriptor,
        new java.lang.String[] { "Error", "Frames", });
    internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsRequest_descriptor =
      getDescriptor().getMessageTypes().get(25);
    internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsRequest_descriptor,
        new java.lang.String[] { });
    internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsResponse_descriptor =
      getDescriptor().getMessageTypes().get(26);
    // SupportedOptions resolves getSupportedOptions on SupportedOptionsResponse, alongside the
    // shared Error accessor.
    internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsResponse_descriptor,
        new java.lang.String[] { "Error", "SupportedOptions", });
    internal_static_com_norterix_batmass_io_ms_api_MsFrame_descriptor =
      getDescriptor().getMessageTypes().get(27);
    // MsFrame's three names, Data, MetaStandard and MetaExtras, resolve the getters for the three
    // parts described at indices 37, 28 and 31.
    internal_static_com_norterix_batmass_io_ms_api_MsFrame_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_MsFrame_descriptor,
        new java.lang.String[] { "Data", "MetaStandard", "MetaExtras", });
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor =
      getDescriptor().getMessageTypes().get(28);
    // Four names for MsFrameMetaStandard, in field order: TimeInSeconds, MsLevel, Polarity and
    // FragmentationInfo.
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor,
        new java.lang.String[] { "TimeInSeconds", "MsLevel", "Polarity", "FragmentationInfo", });
    internal_static_com_norterix_batmass_io_ms_api_Polarity_descriptor =
      getDescriptor().getMessageTypes().get(29);
    // Polarity gets an empty name list, so its table exposes no field accessors.
    internal_static_com_norterix_batmass_io_ms_api_Polarity_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Polarity_descriptor,
        new java.lang.String[] { });
    internal_static_com_norterix_batmass_io_ms_api_MzRange_descriptor =
      getDescriptor().getMessageTypes().get(30);
    // MzLo then MzHi; IsolationRange below repeats these two names as its first two fields, but
    // each table is bound to its own descriptor, so the two do not share accessors.
    internal_static_com_norterix_batmass_io_ms_api_MzRange_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_MzRange_descriptor,
        new java.lang.String[] { "MzLo", "MzHi", });
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor =
      getDescriptor().getMessageTypes().get(31);
    // A single name for MsFrameMetaExtras, whose entries are read through the nested type assigned
    // next.
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor,
        new java.lang.String[] { "Info", });
    // First nested type of MsFrameMetaExtras; the parent field must already be assigned when this
    // runs.
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_descriptor =
      internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor.getNestedTypes().get(0);
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_descriptor =
      getDescriptor().getMessageTypes().get(32);
    // Three names for FragmentationInfo; its own MsLevel field is separate from the MsLevel of
    // MsFrameMetaStandard, since each table is tied to its own descriptor.
    internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_descriptor,
        new java.lang.String[] { "MsLevel", "IsolationRanges", "Parameters", });
    // First nested type of FragmentationInfo, read after that parent's descriptor was assigned
    // just above.
    internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_descriptor =
      internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_descriptor.getNestedTypes().get(0);
    internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_com_norterix_batmass_io_ms_api_Ions_descriptor =
      getDescriptor().getMessageTypes().get(33);
    // Ions at index 33 gets an empty table, like the other field-less types.
    internal_static_com_norterix_batmass_io_ms_api_Ions_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Ions_descriptor,
        new java.lang.String[] { });
    internal_static_com_norterix_batmass_io_ms_api_IsolationRange_descriptor =
      getDescriptor().getMessageTypes().get(34);
    // Four names for IsolationRange: MzLo, MzHi, Targets and Activation, in descriptor field
    // order.
    internal_static_com_norterix_batmass_io_ms_api_IsolationRange_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_IsolationRange_descriptor,
        new java.lang.String[] { "MzLo", "MzHi", "Targets", "Activation", });
    internal_static_com_norterix_batmass_io_ms_api_Activation_descriptor =
      getDescriptor().getMessageTypes().get(35);
    // ActivationType and Parameters for Activation; the second name reaches the entry type read
    // from this descriptor next.
    internal_static_com_norterix_batmass_io_ms_api_Activation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Activation_descriptor,
        new java.lang.String[] { "ActivationType", "Parameters", });
    // First nested type of Activation, which must be assigned after the line above for the same
    // null-safety reason as the other nested lookups.
    internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_descriptor =
      internal_static_com_norterix_batmass_io_ms_api_Activation_descriptor.getNestedTypes().get(0);
    internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_com_norterix_batmass_io_ms_api_Ion_descriptor =
      getDescriptor().getMessageTypes().get(36);
    // Mz and Charge for Ion, resolved as getMz and getCharge on the message and setMz and
    // setCharge on its builder.
    internal_static_com_norterix_batmass_io_ms_api_Ion_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Ion_descriptor,
        new java.lang.String[] { "Mz", "Charge", });
    // Index 37 is the last top-level type; adding a type to the schema means adding a descriptor
    // and table pair here at its position in the list.
    internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor =
      getDescriptor().getMessageTypes().get(37);
    // Eight names, the longest list in this class; IsProfile through ByteOrder must stay in
    // descriptor field order so that each positional pairing lands on the right field. This is the
    // final statement of class initialization, after which every static field holds its value.
    internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor,
        new java.lang.String[] { "IsProfile", "CountSpectra", "SpectraLengths", "Intensities", "IntensitiesDataType", "Masses", "MassesDataType", "ByteOrder", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
