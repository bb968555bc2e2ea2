package com.selvario.kou.faouzia;

/** Marks a service the screens hold a request to; it declares nothing. */
public interface ServiceRequest {
}
