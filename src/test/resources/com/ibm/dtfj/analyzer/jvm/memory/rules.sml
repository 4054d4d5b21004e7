// The rules of the memory analyzers, each tried on the dump's analysis results.
import com.ibm.dtfj.analyzer.jvm.memory.SummariseHeaps
import com.ibm.dtfj.analyzer.jvm.memory.DTFJMemory
import com.ibm.dtfj.analyzer.jvm.memory.PrintThreads
import com.ibm.dtfj.analyzer.jvm.memory.ByteBufferStats
show assign
manyObjects=SummariseHeaps:"many objects"
outOfMemory=DTFJMemory:out_of_memory
lowMemory=DTFJMemory:low_memory
threadsAbove10=PrintThreads:above10
anyAbove10Mb=ByteBufferStats:anyAbove10Mb
heapAbove10Mb=ByteBufferStats:heapAbove10Mb
