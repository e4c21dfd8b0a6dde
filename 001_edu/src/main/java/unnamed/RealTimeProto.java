package unnamed;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;

public final class RealTimeProto {

    static final Descriptors.Descriptor resultReplyDescriptor;
    static final GeneratedMessageV3.FieldAccessorTable resultReplyFieldAccessorTable;
    static final Descriptors.Descriptor hitDescriptor;
    static final GeneratedMessageV3.FieldAccessorTable hitFieldAccessorTable;
    static final Descriptors.Descriptor fragmentDescriptor;
    static final GeneratedMessageV3.FieldAccessorTable fragmentFieldAccessorTable;
    static final Descriptors.Descriptor scanRequestDescriptor;
    static final GeneratedMessageV3.FieldAccessorTable scanRequestFieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {
            "\n\u000eRealTime.proto\u0012+edu.umich.andykong.msfragger.realtimesearch\"n\n\u000bResultReply\u0012\u000e\n\u0006status\u0018\u0001 \u0001(\u0005\u0012\u000f\n\u0007scanNum\u0018\u0002 \u0001(\u0005\u0012>\n\u0004hits\u0018\u0003 \u0003(\u000b20.edu.umich.andykong.msfragger.realtimesearch.Hit\"\u0095\u0003\n\u0003Hit\u0012\f\n\u0004rank\u0018\u0001 \u0001(\u0005\u0012\u0012\n\nhyperscore\u0018\u0002 \u0001(\u0002\u0012\u000e\n\u0006expect\u0018\u0003 \u0001(\u0002\u0012\u0017\n\u000fpeptideSequence\u0018\u0004 \u0001(\t\u0012\u0010\n\bmassDiff\u0018\u0005 \u0001(\u0002\u0012\u0015\n\tmodMasses\u0018\u0006 \u0003(\u0002B\u0002\u0010\u0001\u0012\u0011\n\tnTermMass\u0018\u0007 \u0001(\u0002\u0012\u0011\n\tcTermMass\u0018\b ",
            "\u0001(\u0002\u0012\u000f\n\u0007isDecoy\u0018\t \u0001(\b\u0012\u0010\n\bproteins\u0018\n \u0001(\t\u0012\u0016\n\tnextscore\u0018\u000b \u0001(\u0002H\u0000\u0088\u0001\u0001\u0012\u001b\n\u000enumMatchedIons\u0018\f \u0001(\u0005H\u0001\u0088\u0001\u0001\u0012\u0019\n\fnumTotalIons\u0018\r \u0001(\u0005H\u0002\u0088\u0001\u0001\u0012O\n\u0010matchedFragments\u0018\u000e \u0003(\u000b25.edu.umich.andykong.msfragger.realtimesearch.FragmentB\f\n\n_nextscoreB\u0011\n\u000f_numMatchedIonsB\u000f\n\r_numTotalIons\"\u007f\n\bFragment\u0012\n\n\u0002mz\u0018\u0001 \u0001(\u0002\u0012\u0011\n\tintensity\u0018\u0002 \u0001(\u0002\u0012\u000f\n\u0007ionType\u0018\u0003 \u0001(\u0005\u0012\u0010\n\bposition\u0018\u0004 \u0001(",
            "\u0005\u0012\u000e\n\u0006charge\u0018\u0005 \u0001(\u0005\u0012\u0010\n\bmodified\u0018\u0006 \u0001(\b\u0012\u000f\n\u0007modMass\u0018\u0007 \u0001(\u0002\"¸\u0001\n\u000bScanRequest\u0012\f\n\u0004type\u0018\u0011 \u0001(\u0005\u0012\u000f\n\u0007scanNum\u0018\u0006 \u0001(\u0005\u0012\u0013\n\u000bprecursorMz\u0018\u0007 \u0001(\u0002\u0012\u000e\n\u0006charge\u0018\b \u0001(\u0005\u0012\u000e\n\u0002mz\u0018\t \u0003(\u0002B\u0002\u0010\u0001\u0012\u0015\n\tintensity\u0018\n \u0003(\u0002B\u0002\u0010\u0001\u0012\u001e\n\u0016isolationWindowLowerMz\u0018\u000b \u0001(\u0002\u0012\u001e\n\u0016isolationWindowUpperMz\u0018\f \u0001(\u00022³\u0002\n\u000eRealTimeServer\u0012\u0091\u0001\n\u0015RealTimeSearcherAsync\u00128.edu.umich.andykong.msfragger.real",
            "timesearch.ScanRequest\u001a8.edu.umich.andykong.msfragger.realtimesearch.ResultReply\"\u0000(\u00010\u0001\u0012\u008c\u0001\n\u0014RealTimeSearcherSync\u00128.edu.umich.andykong.msfragger.realtimesearch.ScanRequest\u001a8.edu.umich.andykong.msfragger.realtimesearch.ResultReply\"\u0000B]\n+edu.umich.andykong.msfragger.realtimesearchP\u0001ª\u0002+edu.umich.andykong.msfragger.realtimesearchb\u0006proto3"};
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0]);
        resultReplyDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(0);
        resultReplyFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(resultReplyDescriptor, new String[]{"Status", "ScanNum", "Hits"});
        hitDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(1);
        hitFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(hitDescriptor, new String[]{"Rank", "Hyperscore", "Expect", "PeptideSequence", "MassDiff", "ModMasses", "NTermMass", "CTermMass", "IsDecoy", "Proteins", "Nextscore", "NumMatchedIons", "NumTotalIons", "MatchedFragments", "Nextscore", "NumMatchedIons", "NumTotalIons"});
        fragmentDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(2);
        fragmentFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(fragmentDescriptor, new String[]{"Mz", "Intensity", "IonType", "Position", "Charge", "Modified", "ModMass"});
        scanRequestDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(3);
        scanRequestFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(scanRequestDescriptor, new String[]{"Type", "ScanNum", "PrecursorMz", "Charge", "Mz", "Intensity", "IsolationWindowLowerMz", "IsolationWindowUpperMz"});
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
