/*
 * Serves every HTTP request on port 8080 with an HTML heading holding the string returned by a
 * native method. The static block loads the native library once, when the class initialises, after
 * printing the library search path; a link failure only prints its message. For each request,
 * handle sets the content type and status, marks the request handled, then Ejecuta calls print,
 * which makes one native call with a project file, module name, function name and three mixed
 * arguments, and writes the result between h1 tags.
 */
package com.dalrimex.cosmos.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class HelloWorld extends AbstractHandler {

    static {
        try {
            System.out.println("antes de cargar");
            System.out.println(System.getProperty("java.library.path"));
            System.loadLibrary("cosjnidll");

        } catch (UnsatisfiedLinkError e) {
            System.out.println(e.getMessage());
        }

    }

    /**
     * Implemented in the loaded native library; the trailing arguments arrive as an Object array,
     * here two strings around a boxed Float.
     */
    public native String RunCosmosMethodRetStringVariableParams(String projectName, String moduleName, String methodName, Object... varParams);

    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.setContentType("text/html;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
        Ejecuta(response);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(8080);
        server.setHandler(new HelloWorld());

        server.start();
        server.join();
    }


    public void Ejecuta(HttpServletResponse response) {
        String str = print();


        try {

            response.getWriter().print("<h1>");
            response.getWriter().print(str);
            response.getWriter().println("</h1>");

        }
        catch (Exception e) {

        }
    }

    public String print()

    {
        String retStr = "";
        try {

            for (int j = 1; j <= 1; j++) {
                float fl = (float) 123.456;

                retStr = RunCosmosMethodRetStringVariableParams("c:/discod/kora/samples/jni c desde java/EJCOSMOS/EJCOSMOS.PRJ", "funciones", "funcion_tres" ,new Object[]{"param1", new Float(fl), "param3"});
                System.out.println(retStr);


            }
        }

        catch (Exception e) {


            System.out.println("KORA: Excepción en la ejecución de la función de la DLL Dentro.");
            retStr= "KORA: Excepción en la ejecución de la función de la DLL Dentro.";

        }
        return retStr;
    }
}
