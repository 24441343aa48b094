// Runs the connector the way the Bonita engine does: each name=value argument sets the input
// whose setter is named (e.g. setAlfresco_host=localhost), then the outputs are printed.
import java.util.HashMap;
import java.util.Map;

import org.ow2.bonita.definition.activity.ConnectorExecutor;

public class LinkobjectExample {

	public static void main(String[] args) throws Exception {
		Map<String, Object[]> params = new HashMap<String, Object[]>();
		for (String arg : args) {
			// Splits at the first '=', so a value may itself contain '='; an argument without '='
			// throws StringIndexOutOfBoundsException.
			params.put(arg.substring(0, arg.indexOf('=')), new Object[] { arg.substring(arg.indexOf('=') + 1) });
		}
		Map<String, Object> outputs = ConnectorExecutor.executeConnector(new Linkobject(), params);
		for (Map.Entry<String, Object> output : outputs.entrySet()) {
			System.out.println(output.getKey() + "=" + output.getValue());
		}
	}
}
