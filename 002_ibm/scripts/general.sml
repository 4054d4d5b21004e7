// The default analysis: the analyzers marked "Start Here".
// It reports com.ibm.dtfj.analyzer.jvm.DumpReport for every dump and, where the
// dump holds an application server (Products finds the websphere product),
// com.ibm.dtfj.analyzer.was.WASBasicInfo as well.
//
import com.ibm.dtfj.analyzer.jvm.DumpReport
import com.ibm.dtfj.analyzer.jvm.Products
import com.ibm.dtfj.analyzer.was.WASBasicInfo
report DumpReport
was=Products:websphere
if (was=TRUE)
report WASBasicInfo
fi
