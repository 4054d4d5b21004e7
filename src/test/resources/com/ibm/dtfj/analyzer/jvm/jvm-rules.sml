// The rules of the jvm analyzers, shown as assignments.
import com.ibm.dtfj.analyzer.jvm.Products
import com.ibm.dtfj.analyzer.jvm.DataCheck
import com.ibm.dtfj.analyzer.jvm.AnalyzeFinalizers
import com.ibm.dtfj.analyzer.jvm.PrintClassloaders
import com.ibm.dtfj.analyzer.jvm.PrintMonitors
import com.ibm.dtfj.analyzer.jvm.Empty
show assign
websphere=Products:websphere
mq=Products:mq
dataCheck=DataCheck:default
corrupt=DataCheck:any_corrupt_data
unavailable=DataCheck:any_unavailable_data
other=DataCheck:any_other_errors
finalizers=AnalyzeFinalizers:default
loaders10=PrintClassloaders:above10
monitors10=PrintMonitors:above10
empty=Empty:default
