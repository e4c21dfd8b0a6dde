/*
 * Builds and holds the protocol buffer schema for messages that describe opened sources,
 * instrument details, frame counts and frames of spectra with their metadata. It also keeps, for
 * each message type, a Descriptor and a FieldAccessorTable for reflective field access. All work
 * runs once, in the static initializer: the serialized schema is parsed into a FileDescriptor with
 * no dependency files, each top-level message is fetched by its position in the file, and each
 * key/value entry type is fetched as the first nested type of its owner. The fields are
 * package-private and set only during class initialization, so other classes see them set once
 * that initialization has finished.
 */
package com.norterix.batmass.io.ms.api;

/**
 * Holder class. It is final and has no public constructor, so it is used only through its static
 * members.
 */
public final class BatmassIoMsApi {
  /**
   * Private and empty so that no instance can be made. Nothing in the class calls it.
   */
  private BatmassIoMsApi() {}
  /**
   * Adds nothing: the body is empty, so the given registry is left as it was and is never
   * dereferenced, even when null.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full registry. It has nothing of its own to add and passes the call on to the
   * lite overload.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast picks the ExtensionRegistryLite overload at compile time. Without it, overload
    // resolution would pick this same method, and the call would recurse until the stack
    // overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Set exactly once in the static block to top-level message type 0. The field name gives the
   * message type, not its index.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_descriptor;
  /**
   * Built in the static block from the descriptor above. It pairs that descriptor with the names
   * IsError and Message so that reflective getters and setters can be found for those two fields.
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
    internal_static_com_norterix_batmass_io_ms_api_Options_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_Options_fieldAccessorTable;
  /**
   * Unlike the top-level descriptors, this one is read from the Options descriptor's nested types,
   * so it can only be set after the Options descriptor has been assigned.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_Options_MapEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_Options_MapEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_fieldAccessorTable;
  /**
   * Request type for a range of frames. Its accessor table lists two index bounds, three include
   * flags and an options field.
   */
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
   * Its accessor table is built with no field names, which matches a message type that has no
   * fields of its own.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_Polarity_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_Polarity_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_fieldAccessorTable;
  /**
   * A key/value entry type nested in MsFrameMetaExtras. It is reached through that parent's nested
   * types, not through the file's top-level list.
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
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_fieldAccessorTable;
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
   * Has the same simple name as the entry type under FragmentationInfo. The two stay distinct
   * because each is read from its own parent's nested types.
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
   * The last top-level message, at index 23. Its table lists eight fields, the most of any type
   * here.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable;

  /**
   * Returns the schema built in the static block. Inside that block it is first called after the
   * assignment below, so it does not return null there. Callers in other classes trigger class
   * initialization first, so they also get the built value.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final, but written only once, in the static block. It is private, so only this class can
   * replace it.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of batmass_io_ms_api.proto; the parts are joined when the descriptor is built.
    String[] descriptorData = {
      "\n\027batmass_io_ms_api.proto\022\034com.norterix.bat" +
      "mass.io.ms.api\"0\n\013ErrorStatus\022\020\n\010is_erro" +
      "r\030\001 \001(\010\022\017\n\007message\030\002 \001(\t\"\036\n\013Description" +
      "\022\017\n\007message\030\001 \003(\t\"\037\n\013OpenRequest\022\020\n\blocat" +
      "ion\030\001 \001(\t\"\206\002\n\014OpenResponse\0228\n\005error\030\001 \001(\013" +
      "2).com.norterix.batmass.io.ms.api.ErrorSta" +
      "tus\022:\n\007request\030\002 \001(\0132).com.norterix.batmas" +
      "s.io.ms.api.OpenRequest\022>\n\013description\030\003 " +
      "\001(\0132).com.norterix.batmass.io.ms.api.Descr" +
      "iption\022@\n\007sources\030\004 \003(\0132/.com.norterix.bat" +
      "mass.io.ms.api.SourceDescription\"\250\001\n\021Sou",
      "rceDescription\022O\n\013source_type\030\001 \001(\0162:.co" +
      "m.norterix.batmass.io.ms.api.SourceDescrip" +
      "tion.SourceType\022\023\n\013description\030\002 \001(\t\"-\n\n" +
      "SourceType\022\013\n\007UNKNOWN\020\000\022\022\n\016MassSpecSourc" +
      "e\020\001\"\233\001\n\rCheckResponse\0228\n\005error\030\001 \001(\0132).c" +
      "om.norterix.batmass.io.ms.api.ErrorStatus\022" +
      ":\n\007request\030\002 \001(\0132).com.norterix.batmass.io" +
      ".ms.api.OpenRequest\022\024\n\fis_supported\030\003 \001(" +
      "\010\"I\n\rCloseResponse\0228\n\005error\030\001 \001(\0132).com." +
      "norterix.batmass.io.ms.api.ErrorStatus\")\n\023",
      "SelectSourceRequest\022\022\n\nsource_idx\030\001 \001(\005\"" +
      "\375\001\n\024SelectSourceResponse\0228\n\005error\030\001 \001(\0132)" +
      ".com.norterix.batmass.io.ms.api.ErrorStatu" +
      "s\022B\n\007request\030\002 \001(\01321.com.norterix.batmass." +
      "io.ms.api.SelectSourceRequest\022\023\n\013is_sele" +
      "cted\030\003 \001(\010\022=\n\013source_type\030\004 \001(\0162(.com.dm" +
      "tavt.batmass.io.ms.api.SourceType\022\023\n\013des" +
      "cription\030\005 \001(\t\"r\n\007Options\022;\n\003map\030\001 \003(\0132.." +
      "com.norterix.batmass.io.ms.api.Options.Map" +
      "Entry\032*\n\010MapEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002",
      " \001(\t:\0028\001\"t\n\016InstrumentInfo\022\027\n\017instrument" +
      "_type\030\001 \001(\t\022\f\n\004make\030\002 \001(\t\022\r\n\005model\030\003 \001(\t" +
      "\022\030\n\020software_version\030\004 \001(\t\022\022\n\nother_text" +
      "\030\005 \001(\t\"\231\001\n\026InstrumentInfoResponse\0228\n\005erro" +
      "r\030\001 \001(\0132).com.norterix.batmass.io.ms.api.E" +
      "rrorStatus\022E\n\017instrument_info\030\002 \001(\0132,.com" +
      ".norterix.batmass.io.ms.api.InstrumentInfo" +
      "\"e\n\023FramesCountResponse\0228\n\005error\030\001 \001(\0132)." +
      "com.norterix.batmass.io.ms.api.ErrorStatus" +
      "\022\024\n\fframes_count\030\002 \001(\005\"\320\001\n\027GetFramesByInd",
      "exRequest\022\026\n\016frame_index_lo\030\001 \001(\005\022\026\n\016fram" +
      "e_index_hi\030\002 \001(\005\022\024\n\finclude_data\030\003 \001(\010\022\035" +
      "\n\025include_meta_standard\030\004 \001(\010\022\033\n\023include" +
      "_meta_extras\030\005 \001(\010\0223\n\004opts\030\006 \001(\0132%.com.d" +
      "mtavt.batmass.io.ms.api.Options\"\204\001\n\021Get" +
      "FramesResponse\0228\n\005error\030\001 \001(\0132).com.dmta" +
      "vt.batmass.io.ms.api.ErrorStatus\0225\n\006fram" +
      "es\030\002 \003(\0132%.com.norterix.batmass.io.ms.api." +
      "MsFrame\"\322\001\n\007MsFrame\0227\n\004data\030\001 \001(\0132).com." +
      "norterix.batmass.io.ms.api.MsFrameData\022H\n\r",
      "meta_standard\030\002 \001(\01321.com.norterix.batmass" +
      ".io.ms.api.MsFrameMetaStandard\022D\n\013meta_e" +
      "xtras\030\003 \001(\0132/.com.norterix.batmass.io.ms.a" +
      "pi.MsFrameMetaExtras\"\356\001\n\023MsFrameMetaStan" +
      "dard\022\027\n\017time_in_seconds\030\001 \001(\001\022\020\n\010ms_leve" +
      "l\030\002 \001(\005\022=\n\010polarity\030\003 \001(\0162+.com.norterix.ba" +
      "tmass.io.ms.api.Polarity.Type\022K\n\022fragmen" +
      "tation_info\030\004 \003(\0132/.com.norterix.batmass.i" +
      "o.ms.api.FragmentationInfo\022\n\n\002cv\030\005 \003(\001\022\024" +
      "\n\ffilterString\030\006 \001(\t\";\n\010Polarity\"/\n\004Type",
      "\022\013\n\007UNKNOWN\020\000\022\014\n\010POSITIVE\020\001\022\014\n\010NEGATIVE\020" +
      "\002\"\211\001\n\021MsFrameMetaExtras\022G\n\004info\030\001 \003(\0132\071.c" +
      "om.norterix.batmass.io.ms.api.MsFrameMetaE" +
      "xtras.InfoEntry\032+\n\tInfoEntry\022\013\n\003key\030\001 \001(" +
      "\t\022\r\n\005value\030\002 \001(\t:\0028\001\"\221\002\n\021FragmentationIn" +
      "fo\022\020\n\010ms_level\030\001 \001(\005\022F\n\020isolation_ranges" +
      "\030\002 \003(\0132,.com.norterix.batmass.io.ms.api.Is" +
      "olationRange\022S\n\nparameters\030\003 \003(\0132?.com.d" +
      "mtavt.batmass.io.ms.api.FragmentationInf" +
      "o.ParametersEntry\022\032\n\022master_scan_number\030",
      "\004 \001(\005\0321\n\017ParametersEntry\022\013\n\003key\030\001 \001(\t\022\r\n" +
      "\005value\030\002 \001(\t:\0028\001\"\240\001\n\016IsolationRange\022\r\n\005m" +
      "z_lo\030\001 \001(\001\022\r\n\005mz_hi\030\002 \001(\001\0222\n\007targets\030\003 \003(" +
      "\0132!.com.norterix.batmass.io.ms.api.Ion\022<\n\n" +
      "activation\030\004 \003(\0132(.com.norterix.batmass.io" +
      ".ms.api.Activation\"\347\001\n\nActivation\022\027\n\017act" +
      "ivation_type\030\001 \001(\t\022L\n\nparameters\030\002 \003(\0132" +
      "8.com.norterix.batmass.io.ms.api.Activatio" +
      "n.ParametersEntry\0321\n\017ParametersEntry\022\013\n\003" +
      "key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"?\n\014TypicalT",
      "ypes\022\013\n\007UNKNOWN\020\000\022\007\n\003CID\020\001\022\007\n\003HCD\020\002\022\007\n\003" +
      "ECD\020\003\022\007\n\003ETD\020\004\"!\n\003Ion\022\n\n\002mz\030\001 \001(\001\022\016\n\006cha" +
      "rge\030\002 \001(\005\"\344\002\n\013MsFrameData\022:\n\nis_profile\030" +
      "\001 \001(\0162&.com.norterix.batmass.io.ms.api.Tri" +
      "State\022\025\n\rcount_spectra\030\002 \001(\005\022\027\n\017spectra_" +
      "lengths\030\003 \003(\005\022\023\n\013intensities\030\004 \001(\014\022E\n\025in" +
      "tensities_data_type\030\005 \001(\0162&.com.norterix.b" +
      "atmass.io.ms.api.DataType\022\016\n\006masses\030\006 \001(" +
      "\014\022@\n\020masses_data_type\030\007 \001(\0162&.com.norterix" +
      ".batmass.io.ms.api.DataType\022;\n\nbyte_orde",
      "r\030\010 \001(\0162\'.com.norterix.batmass.io.ms.api.B" +
      "yteOrder*\032\n\nSourceType\022\014\n\010MassSpec\020\000*Q\n\016" +
      "FrameQueryOpts\022\023\n\017PREFER_CENTROID\020\000\022\024\n\020R" +
      "EQUIRE_CENTROID\020\001\022\024\n\020FORCE_RECENTROID\020\002*" +
      "\033\n\tByteOrder\022\006\n\002LE\020\000\022\006\n\002BE\020\001**\n\010DataType\022" +
      "\n\n\006DOUBLE\020\000\022\t\n\005FLOAT\020\001\022\007\n\003INT\020\002*,\n\010TriSta" +
      "te\022\013\n\007UNKNOWN\020\000\022\010\n\004TRUE\020\001\022\t\n\005FALSE\020\002B\002P\001b" +
      "\006proto3"
    };
    // Parses the schema strings and links the types they declare to one another. The empty
    // dependency array means no other schema file is supplied for resolving types. An exception
    // thrown here escapes the static block as an ExceptionInInitializerError, and later uses of
    // the class then fail with NoClassDefFoundError.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // getMessageTypes lists only top-level messages, in the order the schema declares them, so the
    // indexes 0 to 23 used below must follow that order. Adding or reordering a message in the
    // schema shifts every later index. Enums and nested types take no index here.
    internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Names are matched by position to the descriptor's fields and turned into method names by
    // adding prefixes. For example, IsError leads the runtime to getIsError and setIsError on the
    // message and builder classes. That lookup happens later, when a message class asks for its
    // accessors, so a misspelled name fails then and not here.
    internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_descriptor,
        new String[] { "IsError", "Message", });
    // Index 1. It has a single field, Message, so its table holds one accessor.
    internal_static_com_norterix_batmass_io_ms_api_Description_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_com_norterix_batmass_io_ms_api_Description_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Description_descriptor,
        new String[] { "Message", });
    internal_static_com_norterix_batmass_io_ms_api_OpenRequest_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // One field, Location. Index 2 follows directly because no nested type has been read yet.
    internal_static_com_norterix_batmass_io_ms_api_OpenRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_OpenRequest_descriptor,
        new String[] { "Location", });
    internal_static_com_norterix_batmass_io_ms_api_OpenResponse_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // Four names for four fields. For a field declared repeated, the runtime looks up list and
    // count forms of the name, for example getXList and getXCount, instead of a plain getter.
    internal_static_com_norterix_batmass_io_ms_api_OpenResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_OpenResponse_descriptor,
        new String[] { "Error", "Request", "Description", "Sources", });
    internal_static_com_norterix_batmass_io_ms_api_SourceDescription_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_com_norterix_batmass_io_ms_api_SourceDescription_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_SourceDescription_descriptor,
        new String[] { "SourceType", "Description", });
    internal_static_com_norterix_batmass_io_ms_api_CheckResponse_descriptor =
      getDescriptor().getMessageTypes().get(5);
    // Error and Request reappear in several response tables. Each table resolves them against its
    // own message's classes, so identical names in different tables do not clash.
    internal_static_com_norterix_batmass_io_ms_api_CheckResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_CheckResponse_descriptor,
        new String[] { "Error", "Request", "IsSupported", });
    internal_static_com_norterix_batmass_io_ms_api_CloseResponse_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_com_norterix_batmass_io_ms_api_CloseResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_CloseResponse_descriptor,
        new String[] { "Error", });
    internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_descriptor =
      getDescriptor().getMessageTypes().get(7);
    // A single field, SourceIdx, whose accessors are resolved as getSourceIdx and setSourceIdx.
    internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_descriptor,
        new String[] { "SourceIdx", });
    internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_descriptor =
      getDescriptor().getMessageTypes().get(8);
    // Five names, beginning with the same Error and Request pair as the other response types.
    // Their order must follow the fields in the schema.
    internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_descriptor,
        new String[] { "Error", "Request", "IsSelected", "SourceType", "Description", });
    internal_static_com_norterix_batmass_io_ms_api_Options_descriptor =
      getDescriptor().getMessageTypes().get(9);
    internal_static_com_norterix_batmass_io_ms_api_Options_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Options_descriptor,
        new String[] { "Map", });
    // getNestedTypes lists the types declared inside Options. The entry type is the only one read
    // here, at index 0. It depends on the Options descriptor assigned just before it.
    internal_static_com_norterix_batmass_io_ms_api_Options_MapEntry_descriptor =
      internal_static_com_norterix_batmass_io_ms_api_Options_descriptor.getNestedTypes().get(0);
    // Entry tables carry exactly Key and Value, the two fields of a key/value entry.
    internal_static_com_norterix_batmass_io_ms_api_Options_MapEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Options_MapEntry_descriptor,
        new String[] { "Key", "Value", });
    // Top-level numbering resumes at 10 right after Options at 9. The nested entry read in between
    // takes no top-level index.
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor =
      getDescriptor().getMessageTypes().get(10);
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor,
        new String[] { "InstrumentType", "Make", "Model", "SoftwareVersion", "OtherText", });
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_descriptor =
      getDescriptor().getMessageTypes().get(11);
    // Two names. InstrumentInfo names both this field and the message type at index 10, but the
    // table refers only to the field.
    internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_descriptor,
        new String[] { "Error", "InstrumentInfo", });
    internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_descriptor =
      getDescriptor().getMessageTypes().get(12);
    // FramesCount is resolved as getFramesCount on this response's own classes.
    internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_descriptor,
        new String[] { "Error", "FramesCount", });
    internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor =
      getDescriptor().getMessageTypes().get(13);
    // Six names in field order: FrameIndexLo, FrameIndexHi, three include flags, then Opts.
    // Swapping two names would bind each field's position to the other field's methods.
    internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor,
        new String[] { "FrameIndexLo", "FrameIndexHi", "IncludeData", "IncludeMetaStandard", "IncludeMetaExtras", "Opts", });
    internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_descriptor =
      getDescriptor().getMessageTypes().get(14);
    // Error then Frames. It follows the same error-first layout as the other response tables.
    internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_descriptor,
        new String[] { "Error", "Frames", });
    internal_static_com_norterix_batmass_io_ms_api_MsFrame_descriptor =
      getDescriptor().getMessageTypes().get(15);
    // Three names, one per field of a frame, in the schema's order.
    internal_static_com_norterix_batmass_io_ms_api_MsFrame_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_MsFrame_descriptor,
        new String[] { "Data", "MetaStandard", "MetaExtras", });
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor =
      getDescriptor().getMessageTypes().get(16);
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor,
        new String[] { "TimeInSeconds", "MsLevel", "Polarity", "FragmentationInfo", "Cv", "FilterString", });
    internal_static_com_norterix_batmass_io_ms_api_Polarity_descriptor =
      getDescriptor().getMessageTypes().get(17);
    // An empty array gives a table with no field accessors. Polarity still holds index 17, so the
    // messages after it keep their positions.
    internal_static_com_norterix_batmass_io_ms_api_Polarity_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Polarity_descriptor,
        new String[] { });
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor =
      getDescriptor().getMessageTypes().get(18);
    // A single field, Info, whose entries use the nested type read just below.
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor,
        new String[] { "Info", });
    // Index 0 of MsFrameMetaExtras' nested types. It must come after the parent descriptor is
    // assigned on the line above.
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_descriptor =
      internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor.getNestedTypes().get(0);
    internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_descriptor,
        new String[] { "Key", "Value", });
    internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_descriptor =
      getDescriptor().getMessageTypes().get(19);
    // Four names. Parameters uses the nested entry type fetched right after this table.
    internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_descriptor,
        new String[] { "MsLevel", "IsolationRanges", "Parameters", "MasterScanNumber", });
    // The first nested type of FragmentationInfo. It is read from that parent, so an Activation
    // entry of the same simple name is not taken by mistake.
    internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_descriptor =
      internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_descriptor.getNestedTypes().get(0);
    internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_descriptor,
        new String[] { "Key", "Value", });
    internal_static_com_norterix_batmass_io_ms_api_IsolationRange_descriptor =
      getDescriptor().getMessageTypes().get(20);
    // Four names, MzLo, MzHi, Targets and Activation, matched by position to the four fields.
    internal_static_com_norterix_batmass_io_ms_api_IsolationRange_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_IsolationRange_descriptor,
        new String[] { "MzLo", "MzHi", "Targets", "Activation", });
    internal_static_com_norterix_batmass_io_ms_api_Activation_descriptor =
      getDescriptor().getMessageTypes().get(21);
    // ActivationType then Parameters. The entry type for Parameters is bound on the next lines.
    internal_static_com_norterix_batmass_io_ms_api_Activation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Activation_descriptor,
        new String[] { "ActivationType", "Parameters", });
    // Nested type 0 of Activation. It depends on the Activation descriptor assigned two statements
    // earlier.
    internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_descriptor =
      internal_static_com_norterix_batmass_io_ms_api_Activation_descriptor.getNestedTypes().get(0);
    internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_descriptor,
        new String[] { "Key", "Value", });
    internal_static_com_norterix_batmass_io_ms_api_Ion_descriptor =
      getDescriptor().getMessageTypes().get(22);
    // Two names, Mz and Charge, giving getMz, getCharge and the matching setters.
    internal_static_com_norterix_batmass_io_ms_api_Ion_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_Ion_descriptor,
        new String[] { "Mz", "Charge", });
    // Index 23 is the last one read, so 24 top-level message types are bound in all (indexes 0 to
    // 23).
    internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor =
      getDescriptor().getMessageTypes().get(23);
    // Eight names in field order, ending with ByteOrder. The table is complete only if this count
    // matches the message's field count.
    internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor,
        new String[] { "IsProfile", "CountSpectra", "SpectraLengths", "Intensities", "IntensitiesDataType", "Masses", "MassesDataType", "ByteOrder", });
  }
}
