CREATE TABLE IF NOT EXISTS documento (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    documento_id VARCHAR(255),
    nombre VARCHAR(255),
    tipo_fichero VARCHAR(255),
    tipo_documento VARCHAR(255),
    institucion VARCHAR(255),
    info VARCHAR(4000),
    estado_documento VARCHAR(255),
    xml CLOB,
    estado INT,
    fecha TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS recibo (
    clave VARCHAR(255) PRIMARY KEY,
    nombre VARCHAR(255),
    concepto VARCHAR(255),
    importe VARCHAR(255),
    modo VARCHAR(255),
    fecha VARCHAR(255),
    codigo VARCHAR(255),
    estado VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS sincronizacion (
    clave VARCHAR(255) PRIMARY KEY,
    valor BIGINT
);
