/*
 * Describes the structure of a target project: framework, base package, controllers with their
 * endpoints, services with their method signatures, model class names and a free-form context
 * string. Nested classes hold each controller, service, endpoint and method summary. The outer
 * constructor turns every null argument into a default, so the outer getters never return null.
 * Service class names are not stored separately but derived from the service summaries on each
 * call.
 */
package com.talbenor.shared.model;

import java.util.Collections;
import java.util.List;

public class TargetContextSummary {

    private final String framework;
    private final String basePackage;
    private final List<ControllerSummary> controllers;
    private final List<ServiceSummary> serviceSummaries;
    private final List<String> modelClasses;
    private final String ragContext;
    
    public TargetContextSummary(
            String framework,
            String basePackage,
            List<ControllerSummary> controllers,
            List<ServiceSummary> serviceSummaries,
            List<String> modelClasses,
            String ragContext) {
        // Only null is replaced: a null framework becomes "Spring Boot", while an explicit empty
        // string is kept as is.
        this.framework        = (framework  != null) ? framework  : "Spring Boot";
        this.basePackage      = (basePackage != null) ? basePackage : "";
        // The lists are wrapped as read-only views rather than copied, so later changes to the
        // caller's list still show through these getters.
        this.controllers      = (controllers != null) ? Collections.unmodifiableList(controllers) : Collections.emptyList();
        this.serviceSummaries = (serviceSummaries != null) ? Collections.unmodifiableList(serviceSummaries) : Collections.emptyList();
        this.modelClasses     = (modelClasses != null) ? Collections.unmodifiableList(modelClasses) : Collections.emptyList();
        this.ragContext       = (ragContext != null) ? ragContext : "";
    }

    public String getFramework() { 
        return framework; 
    }

    public String getBasePackage() { 
        return basePackage; 
    }

    public List<ControllerSummary> getControllers() { 
        return controllers; 
    }

    public List<ServiceSummary> getServiceSummaries() { 
        return serviceSummaries; 
    }

    /**
     * Builds a new list on each call by mapping every service summary to its class name;
     * Stream.toList returns an unmodifiable list and keeps a null name as a null element.
     */
    public List<String> getServiceClasses() { 
        return serviceSummaries.stream().map(ServiceSummary::getClassName).toList();
    }

    public List<String> getModelClasses() { 
        return modelClasses;    
    }

    public String getRagContext() { 
        return ragContext;      
    }

    /**
     * Unlike the outer class, class name and base path are stored as given and may be null; only
     * the endpoint list gets an empty default.
     */
    public static class ControllerSummary {

        private final String className;
        private final String basePath;
        private final List<EndpointSummary> endpoints;
        
        public ControllerSummary(String className, String basePath, List<EndpointSummary> endpoints) {
            this.className = className;
            this.basePath  = basePath;
            this.endpoints = (endpoints != null) ? Collections.unmodifiableList(endpoints) : Collections.emptyList();
        }
        
        public String getClassName() { 
            return className; 
        }

        public String getBasePath() { 
            return basePath; 
        }
        
        public List<EndpointSummary> getEndpoints() { 
            return endpoints; 
        }
    }

    /**
     * Class name is not checked and may be null; getServiceClasses passes it through unchanged.
     */
    public static class ServiceSummary {

        private final String className;
        private final List<MethodSummary> methods;
        
        public ServiceSummary(String className, List<MethodSummary> methods) {
            this.className = className;
            this.methods   = (methods != null) ? Collections.unmodifiableList(methods) : Collections.emptyList();
        }
        
        public String getClassName() { 
            return className; 
        }
        
        public List<MethodSummary> getMethods() { 
            return methods; 
        }
    }
    
    /**
     * All four fields are stored as given, with no defaults or checks.
     */
    public static class EndpointSummary {

        private final String httpMethod;
        private final String path;
        private final String methodName;
        private final String returnType;
        
        public EndpointSummary(String httpMethod, String path, String methodName, String returnType) {
            this.httpMethod = httpMethod;
            this.path       = path;
            this.methodName = methodName;
            this.returnType = returnType;
        }
        
        public String getHttpMethod() { 
            return httpMethod; 
        }

        public String getPath() { 
            return path;       
        }

        public String getMethodName() { 
            return methodName; 
        }

        public String getReturnType() { 
            return returnType; 
        }
        
        @Override
        public String toString() {
            // With GET, /users, list and List<User> this gives GET /users -> list(): List<User>; a
            // null field prints as null.
            return String.format("%s %s -> %s(): %s", httpMethod, path, methodName, returnType);
        }
    }
    
    public static class MethodSummary {

        private final String returnType;
        private final String methodName;
        private final String parameters;
        
        public MethodSummary(String returnType, String methodName, String parameters) {
            this.returnType = returnType;
            this.methodName = methodName;
            // Surrounding whitespace is stripped, so " String id " becomes "String id", and null
            // becomes empty, so toString never prints null for the parameters.
            this.parameters = (parameters != null) ? parameters.strip() : "";
        }
        
        public String getReturnType()  { 
            return returnType; 
        }

        public String getMethodName()  { 
            return methodName; 
        }

        public String getParameters()  { 
            return parameters;   
        }
        
        @Override
        public String toString() {
            // With User, find and "Long id" this gives User find(Long id); with no parameters it
            // gives User find().
            return returnType + " " + methodName + "(" + parameters + ")";
        }
    }
}
