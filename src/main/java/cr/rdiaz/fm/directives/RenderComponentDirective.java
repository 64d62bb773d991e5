/*
 * Provides the renderComponent directive, which draws a component inline in the template being
 * rendered. The name comes from a map parameter's "key" entry or from a string path parameter; the
 * engine builds the component's merged data and template name, and the directive loads that
 * template and renders it into the current output with only that data.
 */
package cr.rdiaz.fm.directives;

import cr.rdiaz.fm.Engine;

import freemarker.core.Environment;
import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.utility.DeepUnwrap;

import java.io.IOException;
import java.util.Map;

public class RenderComponentDirective implements TemplateDirectiveModel {

	public static final String NAME = "renderComponent";
	public static final String PARAM_COMPONENT = "component";
	public static final String PARAM_COMPONENT_PATH = "componentPath";

	private Engine engine;

	public RenderComponentDirective(Engine engine) {
		this.engine = engine;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void execute(Environment env, Map params, TemplateModel[] loopVars,
			TemplateDirectiveBody body) throws TemplateException, IOException {

		// At least one parameter is required; when both are given, component wins and
		// componentPath is ignored.
		TemplateModel componentParam = (TemplateModel) params.get(PARAM_COMPONENT);
		TemplateModel componentPathParam = (TemplateModel) params
				.get(PARAM_COMPONENT_PATH);

		String componentName = "";

		// TODO Poder setear parametros adicionales (por ejemplo:
		// footerRendered)

		if ((componentParam == null) && (componentPathParam == null)) {
			throw new TemplateException("No 'component' or 'componentPath' "
					+ "param specified", env);
		}

		if (componentParam != null) {
			componentName = getComponentFromNode(componentParam, env);
		} else {
			componentName = getComponentFromPath(componentPathParam, env);
		}
		
		Engine.ComponentModel model = engine.getComponentModel(componentName);
		Template template = getComponentTemplate(model.getTemplate(), env);
		processComponentTemplate(template, model.getModel(), env);
	}

	@SuppressWarnings("rawtypes")
	protected String getComponentFromNode(TemplateModel componentParam,
			Environment env) throws TemplateException {

		// DeepUnwrap turns the template hash back into a plain Java Map whose "key" entry names
		// the component.
		Object unwrappedComponentParam = DeepUnwrap.unwrap(componentParam);

		if (!(unwrappedComponentParam instanceof Map)) {
			throw new TemplateException("Param 'component of unexpected type: "
					+ "expected: " + Map.class.getName() + ", actual: "
					+ unwrappedComponentParam.getClass().getName(), env);
		}

		Map component = (Map) unwrappedComponentParam;
		return component.get("key").toString();
	}

	protected String getComponentFromPath(TemplateModel componentPathParam,
			Environment env) throws TemplateException {
		Object unwrappedComponentPathParam = DeepUnwrap
				.unwrap(componentPathParam);

		if (!(unwrappedComponentPathParam instanceof String)) {
			throw new TemplateException("Param 'componentPath of unexpected "
					+ "type: " + "expected: " + String.class.getName()
					+ ", actual: "
					+ unwrappedComponentPathParam.getClass().getName(), env);
		}

		// The string is used unchanged as the component name, so it is looked up as
		// components/<path>.json.
		return (String) unwrappedComponentPathParam;
	}

	protected Template getComponentTemplate(String template, Environment env)
			throws TemplateException {
		try {
			// The true flag asks for the file to be parsed as a FreeMarker template rather than
			// included as plain text.
			return env.getTemplateForInclusion(template, null, true);
		} catch (IOException e) {
			throw new TemplateException("Unable to retrieve component "
					+ "template", e, env);
		}

	}

	protected void processComponentTemplate(Template template,
			SimpleHash model, Environment env) throws TemplateException {
		try {
			// Processing starts a fresh environment holding only the component's data, so page
			// variables are not visible, while shared variables such as this directive still are,
			// allowing nested components; output goes to the enclosing template's writer.
			template.process(model, env.getOut());
		} catch (IOException e) {
			throw new TemplateException("I/O exception while processing the "
					+ "component template", e, env);
		}
	}
}
