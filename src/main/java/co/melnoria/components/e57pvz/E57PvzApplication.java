package co.melnoria.components.e57pvz;

import co.melnoria.components.common.exception.ExceptionFormatter;
import co.melnoria.components.config.Streams;
import co.melnoria.components.response.Response;
import co.melnoria.components.e57pvz.io.OptionsHandler;
import co.melnoria.components.e57pvz.service.CmdLineService;
import co.melnoria.components.e57pvz.service.ExternalService;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.OutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

public class E57PvzApplication {

  final OptionsHandler optionsHandler;
  final ObjectMapper mapper;

  public static void main(String[] args) {
    new E57PvzApplication().launch(args);
  }

  {
    optionsHandler = new OptionsHandler();
  }

  {
    mapper = configureMapper();
  }

  private void launch(String[] args) {
    CommandLine cmdLine = null;
    try {
      cmdLine = optionsHandler.parse(args);
    } catch (ParseException e) {
      optionsHandler.printHelp(e);
      // Parse errors exit with status 1 before any job runs.
      System.exit(1);
    }

    Response resp = null;
    try {
      resp = doJob(cmdLine);
    } catch (ParseException e) {
      optionsHandler.printHelp();
      System.exit(1);
      return;
    }

    // Exit status is the response code, e.g. 0 on success or 16 when the reply could not be
    // written.
    System.exit(resp.getCode());
  }

  private Response doJob(CommandLine cmdLine) throws ParseException {
    long startTime = System.currentTimeMillis();
    Response resp = null;
    if (isExternal(cmdLine)) {
      resp = processExternalRequest(cmdLine);
    } else {
      resp = processCmdLineRequest(cmdLine);
    }
    // Elapsed time excludes writing the reply.
    resp.setElapsed(System.currentTimeMillis() - startTime);
    // Only stdin mode writes the response as JSON, to the stdout option's file or System.out.
    if (isExternal(cmdLine)) {
      writeResponseStream(cmdLine, resp);
    }
    return resp;
  }

  private Response processCmdLineRequest(CommandLine cmdLine) throws ParseException {
    // Only command-line mode prints the version.
    Utils.printVersion();
    if (cmdLine.hasOption(OptionsHandler.OPT_HELP)) {
      optionsHandler.printHelp();
      return Response.ok();
    }
    final CmdLineService service = new CmdLineService(mapper, cmdLine);
    return service.compress();
  }

  private Response processExternalRequest(CommandLine cmdLine) {
    final ExternalService service = new ExternalService(mapper, cmdLine);
    return service.doWork();
  }

  private boolean isExternal(CommandLine cmdLine) {
    return cmdLine.hasOption(OptionsHandler.OPT_REQUEST_STREAM);
  }

  private Response writeResponseStream(CommandLine cmdLine, Response resp) {
    try (OutputStream out = Streams.openOutput(cmdLine.getOptionValue(OptionsHandler.OPT_RESPONSE_STREAM))) {
      mapper.writeValue(out, resp);
    } catch (Throwable e) {
      // Status 16 replaces the job's own code, and the fallback JSON always goes to System.out.
      resp.setCode(16);
      resp.setMessage(ExceptionFormatter.format(e));
      System.out.println(new StringBuilder("{\"code\":16, \"message\": \"").append(JsonStringEncoder.getInstance().quoteAsString(resp.getMessage())).append("\"}"));
    }
    return resp;
  }

  private ObjectMapper configureMapper() {
    final ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.findAndRegisterModules();
    // Null fields are omitted, unknown input fields ignored, and dates written as text, not
    // timestamps.
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    objectMapper.configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false);
    return objectMapper;
  }

}
