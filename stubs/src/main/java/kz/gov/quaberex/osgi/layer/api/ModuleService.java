// Stand-in for the host program's API, which cannot be had: the service that a module registers
// (with the service property "module") to answer the requests routed to it.
package kz.gov.quaberex.osgi.layer.api;

public interface ModuleService {

	String process(String request, String addInfo);
}
