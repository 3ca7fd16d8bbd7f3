/*
 * Renders the result-summary templates (FreeMarker, UTF-8) kept as class-path resources next to
 * this class, ns01.ftl .. ns08.ftl for the non-scored modes and s01.ftl .. s04.ftl for the scored
 * ones. One shared configuration caches the parsed templates.
 */
package kd.hrmp.bes.business.domain.evaltask.aiInfoHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

public class FreeMarkerTemplateService {

    private static final FreeMarkerTemplateService INSTANCE = new FreeMarkerTemplateService();

    private final Configuration configuration;

    private FreeMarkerTemplateService() {
        configuration = new Configuration(Configuration.VERSION_2_3_32);
        configuration.setTemplateLoader(new ClassTemplateLoader(FreeMarkerTemplateService.class, ""));
        configuration.setDefaultEncoding("UTF-8");
        // Numbers print as they are (no grouping, no locale), as the summary texts expect.
        configuration.setNumberFormat("computer");
        configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        configuration.setLogTemplateExceptions(false);
    }

    public static FreeMarkerTemplateService getInstance() {
        return INSTANCE;
    }

    /**
     * Renders the named template with the data model; a missing template or a rendering failure
     * is thrown as RuntimeException.
     */
    public String processTemplate(String templateName, Map<String, Object> dataModel) {
        StringWriter writer = new StringWriter();
        try {
            configuration.getTemplate(templateName).process(dataModel, writer);
        } catch (IOException | TemplateException e) {
            throw new RuntimeException("template " + templateName + " failed: " + e.getMessage(), e);
        }
        return writer.toString();
    }
}
