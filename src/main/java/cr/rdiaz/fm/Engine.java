/*
 * Renders a FreeMarker template to standard output using data merged from JSON files under a model
 * directory. The constructor parses a JSON configuration string, sets up FreeMarker and registers
 * a component directive that calls back into getComponentModel while a template renders. Page and
 * component data are each built by merging optional JSON files in a fixed order, where later files
 * override keys from earlier ones.
 */
package cr.rdiaz.fm;

import cr.rdiaz.fm.directives.RenderComponentDirective;

import freemarker.template.Configuration;
import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Engine {
	
	/**
	 * Arguments are the configuration JSON text, the template name relative to templatesDir, then
	 * the page name; execute takes the page name before the template.
	 */
	public static void main(String[] args){
		String config = args[0];
		String template =  args[1];
		String pageName = args[2];
		
		Engine engine = new Engine(config);
		engine.execute(pageName, template);
	}
	
	public static final String PAGE_MODEL_VAR = "model";
	public static final String COMPONENT_MODEL_VAR = "model";

	public static final String PAGES_DIR = "/pages/";
	public static final String COMPONENTS_DIR = "/components/";
	
	public static final String GLOBAL_FILE = "global.json";
	public static final String SCRIPT_FILE = "script.json";
	public static final String DESCRIPTOR_FILE = "descriptor.json";

	private Configuration freemarkerConfig = new Configuration();
	private JSONParser parser = new JSONParser();
	private File modelDir;
	private File templatesDir;

	public Engine(String config) {
		initialize(config);
	}

	/**
	 * Loading or processing errors are printed to standard error and not rethrown.
	 */
	public void execute(String pageName, String templateFile){
		
		Writer out = new OutputStreamWriter(System.out);
		
		try {
			Template template = freemarkerConfig.getTemplate(templateFile);
			SimpleHash model = this.getPageModel(pageName);
			template.process(model, out);
			out.flush();

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (TemplateException ex) {
			ex.printStackTrace();
		} finally{
			try {
				out.close();
				out = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Top-level keys come from global.json, script.json and pages/<page>.script.json in that
	 * order, so a later file wins: with "title":"A" in global.json and "title":"B" in
	 * pages/home.script.json, page home sees B.
	 */
	public SimpleHash getPageModel(String pageName) {
		SimpleHash pageModel = new SimpleHash();
		// Descriptors and pages/<page>.json merge into this separate map, stored last under
		// "model" so it replaces any "model" key a script defined.
		Map<String, Object> model = new HashMap<String, Object>();

		// Global sript:
		pageModel.putAll(getMap(GLOBAL_FILE));

		// Page script:
		pageModel.putAll(getMap(SCRIPT_FILE));

		// Specific page script:
		pageModel.putAll(getMap(PAGES_DIR + pageName + "." + SCRIPT_FILE));

		// Global descriptor:
		model.putAll(getMap(DESCRIPTOR_FILE));

		// Specific page descriptor:
		model.putAll(getMap(PAGES_DIR + pageName + "." + DESCRIPTOR_FILE));

		// Specific page model:
		model.putAll(getMap(PAGES_DIR + pageName + ".json"));
		
		// TODO Parametros de configuracion y lenguaje de la pagina
		pageModel.put(PAGE_MODEL_VAR, model);

		return pageModel;
	}

	/**
	 * components/<name>.json must contain "type" and "template", or toString on the missing value
	 * throws a NullPointerException. The type's script merges before the component's own entries,
	 * so the component overrides its type's defaults.
	 */
	public ComponentModel getComponentModel(String componentName) {
		SimpleHash compModel = new SimpleHash();

		// Global script:
		compModel.putAll(getMap(GLOBAL_FILE));

		// Page script:
		compModel.putAll(getMap(SCRIPT_FILE));

		// Component model:
		Map<String, Object> model = getMap(COMPONENTS_DIR + componentName
				+ ".json");

		// Modelo general del tipo de componente
		String type = model.get("type").toString();
		String template = model.get("template").toString();
		compModel.putAll(getMap(COMPONENTS_DIR + type + "." + SCRIPT_FILE));

		// Modelo especifico del componente:
		compModel.putAll(model);

		// The hash holds itself under "model", so a component template can read a value as x or as
		// model.x.
		compModel.put(COMPONENT_MODEL_VAR, compModel);

		return new ComponentModel(template, compModel);
	}

	/**
	 * Invalid JSON ends in an IllegalArgumentException.
	 */
	private Object parseObject(String json) {
		try {
			return parser.parse(json);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The argument is JSON text, not a path, and needs "encoding", "templatesDir" and "modelDir";
	 * json-simple parses an object into a JSONObject, which extends HashMap, so the cast holds for
	 * object input.
	 */
	@SuppressWarnings("unchecked")
	private void initialize(String config) {
		//Leemos el json de configuracion
		HashMap<String, Object> _config = (HashMap<String, Object>) parseObject(config);

		String encoding = _config.get("encoding").toString();
		File templatesDir = new File(_config.get("templatesDir").toString());
		modelDir = new File(_config.get("modelDir").toString());

		this.templatesDir = templatesDir;

		freemarkerConfig.setLocale(Locale.ENGLISH);
		freemarkerConfig.setDefaultEncoding(encoding);
		freemarkerConfig.setEncoding(Locale.ENGLISH, encoding);
		freemarkerConfig.setTagSyntax(Configuration.AUTO_DETECT_TAG_SYNTAX);

		try {
			// An unusable directory makes this throw IOException, which surfaces from the
			// constructor as IllegalArgumentException.
			freemarkerConfig.setDirectoryForTemplateLoading(templatesDir);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}

		// Passing this lets the directive fetch component data from the same modelDir.
		freemarkerConfig.setSharedVariable(RenderComponentDirective.NAME, new RenderComponentDirective(this));
	}

	private String getTemplateName(String templatePath) {
		String name = "";
		int index = templatePath.lastIndexOf("/");

		if (index > 0) {
			name = templatePath.substring(index + 1);
		}

		return name.replace(".ftl", "");
	}

	/**
	 * A missing file gives an empty map, so every merge layer is optional.
	 */
	private Map<String, Object> getMap(String src) {
		File file = new File(modelDir, src);
		if (file.exists()) {
			return readFile(file);
		} else {
			return new HashMap<String, Object>();
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> readFile(File file) {
		StringBuilder strBuilder = new StringBuilder();
		Scanner scanner;
		try {
			scanner = new Scanner(file);
			while (scanner.hasNextLine()) {
				strBuilder.append(scanner.nextLine());
			}
			scanner.close();
		} catch (FileNotFoundException e) {
			// Error al tratar de cargar el archivo
			// TODO Poner error
		}
		return (Map<String, Object>) parseObject(strBuilder.toString());
	}

	public class ComponentModel {
		private String template;
		private SimpleHash model;

		public ComponentModel(String template, SimpleHash model) {
			this.template = template;
			this.model = model;
		}

		public String getTemplate() {
			return template;
		}

		public SimpleHash getModel() {
			return model;
		}
	}

}
